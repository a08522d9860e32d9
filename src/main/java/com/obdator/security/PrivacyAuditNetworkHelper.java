/*
 * Reads Linux /proc files and the top command to report CPU, process, thread, memory and socket
 * details, appending indented text lines to a caller's StringBuilder or writing to the log. Each
 * /proc line is matched by a StaticPattern, a small regex builder whose named fields map to
 * capture group numbers, and values are then pulled by name from that last match. CPU usage comes
 * from the difference between the current /proc/stat counters and those saved by the previous
 * dumpCpuInfo call, so the first call reports no percentage. Socket rows from the four tcp and udp
 * tables are also collected into a shared list of NetInfoEntry objects, rebuilt under the class
 * lock by dumpNetworkInfo and copied out by getNetInfoEntries. I/O failures are swallowed, and
 * most dump methods append a fixed "Could not get" line instead.
 */
package com.obdator.security;

import android.util.Log;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivacyAuditNetworkHelper
{
  private static final String TAG = "AppMonitor";
  private static final String PROC_STATUS_FLD_STATE = "state";
  private static final String PROC_STATUS_FLD_RAWRSS = "rss";
  private static final String PROC_STATUS_FLD_UTIME = "utime";
  private static final String PROC_STATUS_FLD_STIME = "stime";
  /**
   * Built once at class load; fields are numbered in the order added, so utime and stime are
   * capture groups 14 and 15 and rss is group 24.
   */
  private static final StaticPattern PROC_STATUS_PARSER = BuildPatternForProcessStats();
  private static final String NET_TCP_FLD_LADDR = "laddr";
  private static final String NET_TCP_FLD_LPORT = "lport";
  private static final String NET_TCP_FLD_RADDR = "raddr";
  private static final String NET_TCP_FLD_RPORT = "rport";
  private static final String NET_TCP_FLD_STATUS = "status";
  private static final String NET_TCP_FLD_UID = "uid";
  /**
   * Matches one row of a /proc/net tcp or udp table; ports and state are hex, while uid is
   * decimal.
   */
  private static final StaticPattern NET_TCP_PARSER = BuildPatternForNetTcp();
  private static final String CPU_JIFFIES_FLD_USER = "user";
  private static final String CPU_JIFFIES_FLD_NICE = "nice";
  private static final String CPU_JIFFIES_FLD_SYSTEM = "system";
  private static final String CPU_JIFFIES_FLD_IDLE = "idle";
  private static final String CPU_JIFFIES_FLD_IOWAIT = "iowait";
  private static final String CPU_JIFFIES_FLD_IRQ = "irq";
  private static final String CPU_JIFFIES_FLD_SOFTIRQ = "softirq";
  /**
   * Matches "cpu" plus seven counters; since only the first line of /proc/stat is read, that
   * aggregate line is the one parsed.
   */
  private static final StaticPattern CPU_JIFFIES_PARSER = BuildPatternForCpuJiffies();
  private static final String V4MAPPED = "0000000000000000FFFF0000";
  private static final String ZEROS_32 = "00000000000000000000000000000000";
  private static final String ZEROS_24 = "000000000000000000000000";
  private static final String LOOPBACK = "00000000000000000000000001000000";
  /**
   * Cleared and refilled by dumpNetworkInfo and copied by getNetInfoEntries; every path that
   * touches it runs inside a class-synchronized method.
   */
  private static LinkedList<NetInfoEntry> netInfo = new LinkedList<NetInfoEntry>();
  /**
   * False until dumpCpuInfo has parsed one /proc/stat line; the prior counters below hold that
   * last sample as the baseline for the next usage figure.
   */
  private static boolean priorDataReady = false;
  private static long priorUser = 0L;
  private static long priorNice = 0L;
  private static long priorSystem = 0L;
  private static long priorIdle = 0L;
  private static long priorIowait = 0L;
  private static long priorIrq = 0L;
  private static long priorSoftIrq = 0L;

  private PrivacyAuditNetworkHelper()
  {
  }
  
  /**
   * Returns true and logs an error when sb is null, so the dump methods that require a buffer then
   * do nothing instead of throwing.
   */
  private static boolean sbFailed(String caller, StringBuilder sb)
  {
    if (sb == null)
    {
      Log.e(TAG, caller + " was called with a string buffer parameter set to null");
      return true;
    }
    return false;
  }

  /**
   * Runs one iteration of top and copies each output line to the error log; nothing is returned,
   * and an IOException just ends the reading.
   */
  public static void dumpTop() {
    BufferedReader reader = null;
    Process process = null;

    try
    {
        process = Runtime.getRuntime().exec("top -n 1 -d 1");
        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String tmp;
        while((tmp = reader.readLine()) != null)
        {
            Log.e(TAG, tmp + "\n");
        }
    }
    catch(IOException e)
    {
    }
    finally
    {
        // The reader is closed before the process is destroyed, and failures in either step are
        // caught so the other still runs.
        if(reader != null)
        {
          try
          {
            reader.close();
          }
          catch (IOException closeException) {
          }
        }

        if (process != null)
          try
          {
            process.destroy();
          } catch (Exception destroyException) {
          }
    } 
  }

  /**
   * Appends the seven aggregate jiffy counters and a usage percentage measured against the
   * previous call's sample, then stores the current sample as the new baseline.
   */
  public static void dumpCpuInfo(StringBuilder sb)
  {
    if (!sbFailed("dumpCpuInfo()", sb))
    {
      try
      {
        File cpuStat = new File("/proc/stat");
        if ((cpuStat.canRead()) && (cpuStat.exists()))
        {
          FileReader fileReader = new FileReader(cpuStat);
          BufferedReader bufferedReader = new BufferedReader(fileReader, 512);
          // Only the first line is read; it carries the totals over all CPUs.
          String line = bufferedReader.readLine();
          bufferedReader.close();
          if ((line != null) && (CPU_JIFFIES_PARSER.CreateMatcher(line)))
          {
            long user = CPU_JIFFIES_PARSER.getLong("user", 0L);
            long nice = CPU_JIFFIES_PARSER.getLong("nice", 0L);
            long system = CPU_JIFFIES_PARSER.getLong("system", 0L);
            long idle = CPU_JIFFIES_PARSER.getLong("idle", 0L);
            long iowait = CPU_JIFFIES_PARSER.getLong("iowait", 0L);
            long irq = CPU_JIFFIES_PARSER.getLong("irq", 0L);
            long softirq = CPU_JIFFIES_PARSER.getLong("softirq", 0L);

            sb.append("  ").append("user: ").append(user).append("\n");
            sb.append("  ").append("nice: ").append(nice).append("\n");
            sb.append("  ").append("system: ").append(system).append("\n");
            sb.append("  ").append("idle: ").append(idle).append("\n");
            sb.append("  ").append("iowait: ").append(iowait).append("\n");
            sb.append("  ").append("irq: ").append(irq).append("\n");
            sb.append("  ").append("softirq: ").append(softirq).append("\n");

            // Worked example: prior total 1000 with idle 800, current total 1200 with idle 950, so
            // delta 200 and idle delta 150; 100*150/200 = 75 and usage is 100 - 75 = 25%.
            if (priorDataReady)
            {
              long preCpuTime = priorUser + priorNice + priorSystem + priorIdle + priorIowait + priorIrq + priorSoftIrq;
              long curCpuTime = user + nice + system + idle + iowait + irq + softirq;
              long totalDeltaTime = curCpuTime - preCpuTime;
              long totalCpuIdle = idle - priorIdle;
              // The idle share uses integer division before being subtracted from 100.0, so the
              // result is whole percent; when the counters have not advanced the delta is not
              // positive and usage is reported as 0.
              long cpuUsage = totalDeltaTime > 0L ? (long)(100.0D - 100L * totalCpuIdle / totalDeltaTime) : 0L;

              sb.append("  ").append("CPU usage: ").append(cpuUsage).append("%").append("\n");
            } else {
              sb.append("  ").append("CPU usage: ").append("calculating...").append("\n");
            }

            // The sample is saved only after a successful parse, so a failed read keeps the old
            // baseline; because these fields are static, the interval spans calls from any caller.
            priorDataReady = true;
            priorUser = user;
            priorNice = nice;
            priorSystem = system;
            priorIdle = idle;
            priorIowait = iowait;
            priorIrq = irq;
            priorSoftIrq = softirq;

            return;
          }
        }
      } catch (IOException e) {
      }
      // Reached on an IOException, an unreadable or missing file, or a first line that does not
      // match.
      sb.append("Could not get system info\n");
    }
  }

  /**
   * Appends resident memory, decoded state and user and system times for pid from
   * /proc/<pid>/stat, or a failure line naming the pid.
   */
  public static void dumpProcessInfo(StringBuilder sb, int pid)
  {
    if (!sbFailed("dumpProcessInfo()", sb))
    {
      File pidStat = new File("/proc/" + pid + "/stat");
      if ((pidStat.canRead()) && (pidStat.exists())) {
        try
        {
          FileReader fileReader = new FileReader(pidStat);
          BufferedReader bufferedReader = new BufferedReader(fileReader, 512);
          String line = bufferedReader.readLine();
          bufferedReader.close();
          if ((line != null) && (PROC_STATUS_PARSER.CreateMatcher(line)))
          {
            // The defaults apply only to names absent from the pattern; all four names are
            // present, so values come from the match.
            String state = PROC_STATUS_PARSER.getString("state", "X");
            long utime = PROC_STATUS_PARSER.getLong("utime", -1L);
            long stime = PROC_STATUS_PARSER.getLong("stime", -1L);
            long rawrss = PROC_STATUS_PARSER.getLong("rss", -1L);
            // rss is counted in 4 kB pages
            sb.append("  ").append("Mem resident (kB): ").append(4L * rawrss).append("\n");
            sb.append("  ").append("State: ").append(processState(state)).append("\n");
            sb.append("  ").append("UTime: ").append(utime).append("\n");
            sb.append("  ").append("STime: ").append(stime).append("\n");
            return;
          }
        } catch (IOException e) {
        }
      }
      sb.append("  ").append("Could not get process info for: ").append(pid).append("\n");
    }
  }

  /**
   * Counts the entries of /proc/<pid>/task and lists their names when sb is not null; a null sb is
   * allowed here and suppresses output, and 0 is returned when listFiles yields null.
   */
  public static int dumpThreadInfo(StringBuilder sb, int pid)
  {
    int result = 0;
    File[] tasks = new File("/proc/" + pid + "/task").listFiles();
    if (tasks != null)
    {
      if (sb != null)
        sb.append("  ").append("Threads: ").append(tasks.length).append("\n");
      for (int i = 0; i < tasks.length; i++)
      {
        result++;
        if (sb != null)
          sb.append("  ").append("  ").append(tasks[i].getName()).append("\n");
      }
    }
    return result;
  }

  /**
   * Passes a null buffer so only the count is computed.
   */
  public static int getThreadCount(int pid)
  {
    return dumpThreadInfo(null, pid);
  }

  /**
   * Copies the MemTotal, MemFree, Buffers and Cached lines of /proc/meminfo verbatim with a
   * two-space indent, in file order; every other line is dropped.
   */
  public static void dumpMemInfo(StringBuilder sb)
  {
    if (!sbFailed("dumpMemInfo()", sb))
    {
      File memInfo = new File("/proc/meminfo");
      if ((memInfo.canRead()) && (memInfo.exists())) {
        try
        {
          FileReader fileReader = new FileReader(memInfo);
          BufferedReader bufferedReader = new BufferedReader(fileReader, 512);
          for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
            if (line.startsWith("MemTotal: ")) {
              sb.append("  ").append(line).append("\n");
            } else if (line.startsWith("MemFree: ")) {
              sb.append("  ").append(line).append("\n");
            } else if (line.startsWith("Buffers: ")) {
              sb.append("  ").append(line).append("\n");
            } else if (line.startsWith("Cached: ")) {
              sb.append("  ").append(line).append("\n");
            }
          bufferedReader.close();
          return; } catch (IOException e) {
        }
      }
      // Reached when the file is unreadable or missing, or an IOException occurs.
      sb.append("  ").append("Could not get memory info").append("\n");
    }
  }

  /**
   * Maps a single state letter to a word ignoring case; any other value, including the "X" default
   * from dumpProcessInfo, gives "Unknown".
   */
  private static String processState(String charState)
  {
    String str = "Unknown";
    if (charState.equalsIgnoreCase("R"))
      str = "Running";
    else if (charState.equalsIgnoreCase("S"))
      str = "Sleeping";
    else if (charState.equalsIgnoreCase("D"))
      str = "Disk wait";
    else if (charState.equalsIgnoreCase("Z"))
      str = "Zombie";
    else if (charState.equalsIgnoreCase("T"))
      str = "Stopped";
    else if (charState.equalsIgnoreCase("W"))
      str = "Paging";
    return str;
  }

  /**
   * Holds the class lock while the shared list is cleared and rebuilt in the order TCP, TCP6, UDP,
   * UDP6, so getNetInfoEntries sees either the old list or the complete new one.
   */
  public static synchronized void dumpNetworkInfo(StringBuilder sb, int pid)
  {
    netInfo.clear();
    dumpTcpUdpInfo(sb, pid, protocolType.TCP);
    dumpTcpUdpInfo(sb, pid, protocolType.TCP6);
    dumpTcpUdpInfo(sb, pid, protocolType.UDP);
    dumpTcpUdpInfo(sb, pid, protocolType.UDP6);
  }

  /**
   * Rebuilds the shared entry list without producing text; a negative pid selects the system-wide
   * tables.
   */
  public static synchronized void dumpNetworkInfo(int pid)
  {
    dumpNetworkInfo(null, pid);
  }

  /**
   * Parses one protocol table, adding each matched row to the shared list and, when sb is not
   * null, writing it as text under a protocol heading.
   */
  private static void dumpTcpUdpInfo(StringBuilder sb, int pid, protocolType p)
  {
    boolean proto6Flag = false;

    String proto;
    String suffix;
    switch (p) {
    case TCP:
      proto = "TCP";
      suffix = "tcp";
      break;
    case TCP6:
      proto = "TCP6";
      suffix = "tcp6";
      // tcp6 and udp6 rows carry 32-digit addresses, and this flag routes them to the IPv6 decoder
      // in addToNetInfo.
      proto6Flag = true;
      break;
    case UDP:
      proto = "UDP";
      suffix = "udp";
      break;
    case UDP6:
      proto = "UDP6";
      suffix = "udp6";
      proto6Flag = true;
      break;
    default:
      return;
    }

    File nwStats;
    // A negative pid reads the system-wide /proc/net/<suffix>; otherwise the per-process
    // /proc/<pid>/net/<suffix> is read.
    if (pid < 0)
      nwStats = new File("/proc/net/" + suffix);
    else {
      nwStats = new File("/proc/" + pid + "/net/" + suffix);
    }
    if ((nwStats.canRead()) && (nwStats.exists())) {
      try {
        FileReader fileReader = new FileReader(nwStats);
        BufferedReader bufferedReader = new BufferedReader(fileReader, 512);
        String line = bufferedReader.readLine();
        if (sb != null)
          sb.append("  ").append(proto).append("\n");
        while (line != null) {
          // Any line that does not match the row pattern is skipped and adds no entry.
          if (NET_TCP_PARSER.CreateMatcher(line)) {
            String laddr = NET_TCP_PARSER.getString("laddr", "");
            // Ports and state are hex: port "0050" gives 80 and state "0A" gives 10, which
            // netStatusToStr names LISTEN.
            int lport = NET_TCP_PARSER.getIntHex("lport", -1);
            String raddr = NET_TCP_PARSER.getString("raddr", "");
            int rport = NET_TCP_PARSER.getIntHex("rport", -1);
            int state = NET_TCP_PARSER.getIntHex("status", -1);
            int uid = NET_TCP_PARSER.getInt("uid", -1);
            addToNetInfo(proto, laddr, lport, raddr, rport, state, uid, proto6Flag);
            if (sb != null)
            {
              sb.append("  ").append("Local Addr: ").append(laddr).append("\n");
              sb.append("  ").append("Local Port: ").append(lport).append("\n");
              sb.append("  ").append("Remote Addr: ").append(raddr).append("\n");
              sb.append("  ").append("Remote Port: ").append(rport).append("\n");
              sb.append("  ").append("Uid: ").append(uid).append("\n");
              sb.append("  ").append("State: ").append(state).append("\n");
            }
          }
          line = bufferedReader.readLine();
        }
        bufferedReader.close();
        return;
      }
      catch (IOException e)
      {
      }
    }

    // The same message text is used for every protocol, UDP included.
    if (sb != null)
      sb.append("  ").append("Could not get net TCP info for: ").append(pid).append("\n");
  }

  /**
   * Maps state numbers 1 to 11 to TCP state names; any other value, after narrowing to int, gives
   * "UNKNOWN".
   */
  public static String netStatusToStr(long status)
  {
    int state = (int)status;
    String s = "UNKNOWN";
    switch (state)
    {
    case 1:
      s = "ESTABLISHED";break;
    case 2:
      s = "SYN_SENT";break;    
    case 3:
      s = "SYN_RECV";break;
    case 4:
      s = "FIN_WAIT1";break;
    case 5:
      s = "FIN_WAIT2";break;
    case 6:
      s = "TIME_WAIT";break;
    case 7:
      s = "CLOSE";break;
    case 8:
      s = "CLOSE_WAIT";break;
    case 9:
      s = "LAST_ACK";break;
    case 10:
      s = "LISTEN";break;
    case 11:
      s = "CLOSING";break;
    default:
      s = "UNKNOWN";
    }
    
    return s;
  }

  /**
   * Converts one hex byte to decimal text, e.g. "C0" to "192"; text that is not valid hex is
   * returned unchanged.
   */
  private static String octetToStr(String octet)
  {
    String str = octet;
    try {
      str = "" + Integer.valueOf(octet, 16);
    } catch (NumberFormatException e) {
    }
    return str;
  }

  /**
   * Decodes an 8-digit address whose bytes appear in reverse order: "0100007F" is read as 7F, 00,
   * 00, 01 and printed as 127.0.0.1.
   */
  private static String addrToStrIPv4(String s)
  {
    // Zero padding keeps the substring calls in range when the input is shorter than 8 digits.
    s = s + "00000000";
    return octetToStr(s.substring(6, 8)) + "." + octetToStr(s.substring(4, 6)) + "." + octetToStr(s.substring(2, 4)) + "." + octetToStr(s.substring(0, 2));
  }

  /**
   * With ipv6tov4 set, returns only the last 32 bits as IPv4; otherwise the special cases below
   * are tested in order before the general form.
   */
  private static String addrToStrIPv6(String s, boolean ipv6tov4)
  {
    // Padding keeps every substring in range for shorter input, such as an 8-digit IPv4 value.
    s = s + "00000000000000000000000000000000";
    String result = "";
    if (ipv6tov4)
    {
      // Taken whatever the first 96 bits hold, e.g. "0000000000000000FFFF00000100007F" gives
      // 127.0.0.1.
      result = addrToStrIPv4(s.substring(24, 32));
    }
    else if (s.startsWith("00000000000000000000000000000000"))
    {
      // The all-zero address yields an empty string, not "::".
      result = "";
    }
    else if (s.startsWith("00000000000000000000000001000000"))
    {
      result = "::1";
    }
    else if (s.startsWith("000000000000000000000000"))
    {
      // Tested after the loopback case, which also begins with 24 zeros.
      result = "::" + addrToStrIPv4(s.substring(24, 32));
    }
    else if (s.substring(0, 24).compareToIgnoreCase("0000000000000000FFFF0000") == 0)
    {
      // The prefix comparison ignores case, and the last 32 bits print as IPv4 after "FFFF:".
      result = "FFFF:" + addrToStrIPv4(s.substring(24, 32));
    }
    else
    {
      // The first run of zero groups collapses to "::". Later zero groups are written as "0".
      for (int i = 0; i < 8; i++)
      {
        String tmp = "";
        // each 16-bit group is taken from the swapped half of its 32-bit word, bytes reversed
        int offset = 0;
        // Offsets run 4, 0, 12, 8, 20, 16, 28, 24 for i from 0 to 7; a word "B80D0120" gives
        // "0120" then "B80D", which after the byte swap print as 2001:0DB8.
        if (i % 2 == 0)
          offset = (i + 1) * 4;
        else {
          offset = (i - 1) * 4;
        }
        String fourBytes = s.substring(offset, offset + 4);
        if (fourBytes.equals("0000"))
        {
          // A zero group right after the "::" run adds nothing, so the run keeps growing.
          if (!result.contains("::"))
            tmp = "::";
          else if (!result.endsWith("::"))
            tmp = ":0";
        }
        else
        {
          // Leading zeros within a group are kept, so 0DB8 is not shortened; a colon is added only
          // when the result does not already end with one.
          if ((result.length() == 0) || (result.endsWith(":")))
            tmp = fourBytes.substring(2, 4) + fourBytes.substring(0, 2);
          else {
            tmp = ":" + fourBytes.substring(2, 4) + fourBytes.substring(0, 2);
          }
        }
        result = result + tmp;
      }
    }
    return result;
  }

  /**
   * Returns a new list under the class lock so callers can iterate while a later dumpNetworkInfo
   * clears the shared one; the entry objects themselves are shared.
   */
  public static synchronized LinkedList<NetInfoEntry> getNetInfoEntries()
  {
    return new LinkedList<NetInfoEntry>(netInfo);
  }

  /**
   * For IPv6 tables the plain ip fields hold the IPv4 reading of the last 32 bits, while the ip6
   * fields always hold the IPv6 rendering.
   */
  private static void addToNetInfo(String _protocol, String _localip, int _localport, String _remoteip, int _remoteport, int _status, int _uid, boolean _flag)
  {
    NetInfoEntry new_node = new NetInfoEntry();

    new_node.tcp6flag = _flag;
    new_node.protocol = _protocol;
    new_node.localport = _localport;
    new_node.remoteport = _remoteport;
    // the tcp and udp tables hold 8 hex digits an address, tcp6 and udp6 hold 32
    new_node.localip = _flag ? addrToStrIPv6(_localip, true) : addrToStrIPv4(_localip);
    // Also computed for IPv4 rows, where the 8 digits are zero-padded to 32 before decoding.
    new_node.localip6 = addrToStrIPv6(_localip, false);
    new_node.remoteip = _flag ? addrToStrIPv6(_remoteip, true) : addrToStrIPv4(_remoteip);
    new_node.remoteip6 = addrToStrIPv6(_remoteip, false);
    new_node.status = _status;
    new_node.uid = _uid;

    netInfo.add(new_node);
  }

  /**
   * Row layout: slot number, local address and port, remote address and port, state, three skipped
   * columns, then uid.
   */
  private static StaticPattern BuildPatternForNetTcp()
  {
    StaticPattern sp = new StaticPattern();
    // Addresses and ports are joined by ':' with no whitespace, so ports use ":" as their skip
    // pattern. The slot number is right-aligned in five columns, so a five-digit one has no
    // whitespace before it.
    sp.add("ignore_order", "\\s*", "\\d+:");
    sp.add("laddr", "\\s+", "[a-fA-F0-9]+");
    sp.add("lport", ":", "[a-fA-F0-9]+");
    sp.add("raddr", "\\s+", "[a-fA-F0-9]+");
    sp.add("rport", ":", "[a-fA-F0-9]+");
    sp.add("status", "\\s+", "[a-fA-F0-9]+");
    // Consumes the three columns between state and uid as a single group, so uid stays capture
    // group 8.
    sp.add("ignore_other", "\\s+", "[\\w:]+\\s+[\\w:]+\\s+\\w+");
    sp.add("uid");

    sp.Compile();
    return sp;
  }

  /**
   * Builds "cpu" plus whitespace followed by seven whitespace-separated signed integers; the first
   * field gets no skip pattern because the prefix already consumed the whitespace.
   */
  private static StaticPattern BuildPatternForCpuJiffies()
  {
    StaticPattern sp = new StaticPattern("cpu\\s+");
    sp.add("user");
    sp.add("nice");
    sp.add("system");
    sp.add("idle");
    sp.add("iowait");
    sp.add("irq");
    sp.add("softirq");

    sp.Compile();
    return sp;
  }

  /**
   * Matches the leading fields of the stat line up to rss, with comm taken as one token without
   * whitespace.
   */
  private static StaticPattern BuildPatternForProcessStats() {
    StaticPattern sp = new StaticPattern();
    sp.add("pid");
    sp.add("comm", "\\S+");
    sp.add("state", "[A-Z]");
    sp.add("ppid");
    sp.add("pgrp");
    sp.add("session");
    sp.add("tty_nr");
    sp.add("tpgid");
    sp.add("flags");
    sp.add("minflt");
    sp.add("cminflt");
    sp.add("majflt");
    sp.add("cmajflt");
    sp.add("utime");
    sp.add("stime");
    sp.add("cutime");
    sp.add("cstime");
    sp.add("priority");
    sp.add("nice");
    sp.add("zero");
    sp.add("itrealvalue");
    sp.add("starttime");
    sp.add("vsize");
    sp.add("rss");

    sp.Compile();
    return sp;
  }

  private static enum protocolType
  {
    TCP, TCP6, UDP, UDP6;
  }

  /**
   * One socket row; ports are already converted from hex, status holds the raw state number for
   * netStatusToStr, and tcp6flag is set for udp6 rows as well as tcp6 ones.
   */
  public static class NetInfoEntry
  {
    String localip;
    String localip6;
    String remoteip;
    String remoteip6;
    int localport;
    int remoteport;
    public String protocol;
    int status;
    int uid;
    boolean tcp6flag;
  }

  /**
   * Each add appends a skip pattern and one capturing group and maps the name to that group's
   * number, so group patterns must hold no capturing parentheses of their own or later numbers
   * shift. Getters read the match from the latest CreateMatcher call, which must have returned
   * true.
   */
  private static class StaticPattern
  {
    private Pattern m_pattern;
    private Matcher m_matcher;
    private HashMap<String, Integer> fieldMap;
    private StringBuffer m_stringBuffer;
    private int m_fieldNumber;

    public StaticPattern()
    {
      this("");
    }

    /**
     * skipPattern becomes a literal regex prefix before the first field.
     */
    public StaticPattern(String skipPattern)
    {
      this.fieldMap = null;
      this.m_stringBuffer = null;
      this.m_pattern = null;
      this.m_fieldNumber = 0;
      this.m_stringBuffer = new StringBuffer();
      this.fieldMap = new HashMap<String, Integer>();

      this.m_stringBuffer.append(skipPattern);
    }

    /**
     * Adds a signed decimal integer field, separated from the previous field by whitespace; the
     * first field has no separator.
     */
    public void add(String groupName) {
      String skipPattern = "";
      if (this.m_fieldNumber > 0) {
        skipPattern = "\\s+";
      }
      add(groupName, skipPattern, "-?\\d+");
    }

    public void add(String groupName, String groupPattern) {
      String skipPattern = "";
      if (this.m_fieldNumber > 0) {
        skipPattern = "\\s+";
      }
      add(groupName, skipPattern, groupPattern);
    }

    public void add(String groupName, String skipPattern, String groupPattern)
    {
      this.m_fieldNumber += 1;
      this.m_stringBuffer.append(skipPattern);
      this.m_stringBuffer.append("(").append(groupPattern).append(")");

      // Adding a name twice adds another group and remaps the name to the newer one.
      this.fieldMap.put(groupName, Integer.valueOf(this.m_fieldNumber));
    }

    public StaticPattern Compile()
    {
      if (this.m_pattern == null) {
        // Flag 2 is Pattern.CASE_INSENSITIVE; fields added after the first Compile are not picked
        // up, since the pattern is built only once.
        this.m_pattern = Pattern.compile(this.m_stringBuffer.toString(), 2);
      }
      return this;
    }

    public boolean CreateMatcher(String line) {
      Compile();
      this.m_matcher = this.m_pattern.matcher(line);
      // find looks for the pattern anywhere in the line instead of requiring the whole line to
      // match.
      return this.m_matcher.find();
    }

    /**
     * The default is returned only for a name never added; a known name is always parsed from its
     * group.
     */
    public long getLong(String key, long defaultValue) {
      long result = defaultValue;
      Integer group = this.fieldMap.get(key);
      if (group != null) {
        result = Long.parseLong(this.m_matcher.group(group.intValue()));
      }
      return result;
    }

    public int getInt(String key, int defaultValue) {
      int result = defaultValue;
      Integer group = this.fieldMap.get(key);
      if (group != null) {
        result = Integer.parseInt(this.m_matcher.group(group.intValue()));
      }
      return result;
    }

    /**
     * Parses the group as base 16, e.g. "01BB" gives 443.
     */
    public int getIntHex(String key, int defaultValue) {
      int result = defaultValue;
      Integer group = this.fieldMap.get(key);
      if (group != null) {
        result = Integer.parseInt(this.m_matcher.group(group.intValue()), 16);
      }
      return result;
    }

    public String getString(String key, String defaultValue) {
      String result = defaultValue;
      Integer group = this.fieldMap.get(key);
      if (group != null) {
        result = this.m_matcher.group(group.intValue());
      }
      return result;
    }
  }
}
