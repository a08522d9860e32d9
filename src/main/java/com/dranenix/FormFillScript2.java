/*
 * Holds JavaScript source text, kept as one Java string, written against a web page's DOM to fill
 * form fields from stored profile data. The text continues a per-field switch in which each case
 * reads a profile value through lpdec and reshapes it before writing it with lpSetValue. The cases
 * cover the card start date, card number blocks, the middle name or initial, phone pieces, postal
 * code halves, gender, age and house number. After the switch, fire_onchange runs only if the
 * field's value now differs from I. The text then defines helpers for card type detection, value
 * writing, label text gathering, dial codes and translations, plus LP_form_fill, which calls
 * lpCheckFormFill on the top window's document and falls back to the current window when reading
 * window.top throws.
 */
package com.dranenix;

/**
 * Part 2 of formFillScript.
 * It continues a script that is begun in another class.
 */
final class FormFillScript2 {
	/**
	 * lpSetValue writes nothing for an empty value unless its sixth argument is true, which zip2
	 * sets for a five-digit code so the field is cleared. When g_allowtruncate is set and the
	 * value exceeds maxLength, a true fourth argument skips the write and a true fifth keeps the
	 * tail, so ccstartyear puts "2031" into a two-character field as "31". Split phone fields
	 * strip non-digits and prefix 1 to qualifying ten-digit numbers: "(555) 234-5678" becomes
	 * "15552345678", so phone1, phone2 and phone3 get "555", "234" and "5678".
	 */
	public static String formFillScript=
		"b<a.options.length;b++)if(a.options[b].value==d||a.options[b].value==l||a.options[b].value==z||a.options[b].value==F||a.options[b].text==d||a.options[b].text==l||a.options[b].text==z||a.options[b].text==F){a.selectedIndex=b;break}}else{if(p.length==10)"
			+ "if(4==h)d=p.substring(5,7)+p.substring(2,4);lpSetValue(c,a,d)}break;case \"ccstartmonth\":if(e.ccstart==\"\")break;d=lpdec(e.ccstart).substring(5,7);if(a.type==\"select-one\"){l=d;"
			+ "if(l.charAt(0)==\"0\")l=l.substring(1);z=lpgs(\"month\"+l,k).toLowerCase();F=lpgs(\"mon\"+l,k).toLowerCase();"
			+ "for(b=0;b<a.options.length;b++)if(a.options[b].value.toLowerCase().indexOf(z)!=-1||a.options[b].value.toLowerCase().indexOf(F)!=-1||a.options[b].text.toLowerCase().indexOf(z)!=-1||"+ "a.options[b].text.toLowerCase().indexOf(F)!=-1){a.selectedIndex=b;break}if(b==a.options.length)for(b=0;b<a.options.length;b++)"
			+ "if(a.options[b].value==d||a.options[b].value==l||a.options[b].text==d||a.options[b].text==l){a.selectedIndex=b;break}}else lpSetValue(c,a,d);break;case \"ccstartyear\":if(e.ccstart==\"\")break;"
			+ "var M=lpdec(e.ccstart);d=M.substring(0,4);if(a.type==\"select-one\"){l=M.substring(2,4);for(b=0;b<a.options.length;b++)if(a.options[b].value==d||a.options[b].value==l||a.options[b].text==d||a.options[b].text==l){a.selectedIndex=b;break}}"
			+ "else lpSetValue(c,a,d,false,true);break;case \"ccstart\":M=lpdec(e.ccstart);d=M.length==10?M.substring(5,7)+\"/\"+M.substring(2,4):\"\";if(a.type==\"select-one\")"
			+ "{if(d==\"\")break;l=M.length==10?M.substring(5,7)+\"/\"+M.substring(0,4):\"\";z=M.length==10?M.substring(5,7)+M.substring(2,4):\"\";F=M.length==10?M.substring(5,7)+M.substring(0,4):\"\";"
			+ "for(b=0;b<a.options.length;b++)if(a.options[b].value==d||a.options[b].value==l||a.options[b].value==z||a.options[b].value==F||a.options[b].text==d||a.options[b].text==l||a.options[b].text==z||"
			+ "a.options[b].text==F){a.selectedIndex=b;break}}else{if(M.length==10)"
			+ "if(4==h)d=M.substring(5,7)+M.substring(2,4);lpSetValue(c,a,d)}break;case \"ccnum1\":"
			+ "d=lpdec(e.ccnum).substring(0,4);lpSetValue(c,a,d);break;case \"ccnum2\":d=lpdec(e.ccnum).substring(4,8);lpSetValue(c,a,d);break;case \"ccnum3\":d=lpdec(e.ccnum).substring(8,12);"
			+ "lpSetValue(c,a,d);break;case \"ccnum4\":d=lpdec(e.ccnum).substring(12);lpSetValue(c,a,d);break;case \"amexccnum2\":d=lpdec(e.ccnum).substring(4,10);lpSetValue(c,a,d);break;"
			+ "case \"amexccnum3\":d=lpdec(e.ccnum).substring(10,15);lpSetValue(c,a,d);break;case \"middlename\":d=lpdec(e.middlename);var S=d.substring(0,1);1==h||2==h?lpSetValue(c,a,S):lpSetValue(c,a,d);break;"
			+ "case \"middleinitial\":d=lpdec(e.middlename).substring(0,1);lpSetValue(c,a,d);break;case \"mobilephone1\":case \"mobilephone2\":case \"mobilephone3\":case \"evephone1\":case \"evephone2\":case \"evephone3\":"
			+ "case \"phone1\":case \"phone2\":case \"phone3\":case \"fax1\":case \"fax2\":case \"fax3\":var G=f.substring(0,f.length-1),K=f.substring(f.length-1),g=e.phone;if(\"evephone\"==G)g=e.evephone;if(\"mobilephone\"==G)g=e.mobilephone;if(\"fax\"==G)g=e.fax;d=lpdec(g);if(d.length<=3)d=\"\";"
			+ "n=d.replace(/\\D/g,\"\");if(n.length==10&&n.charAt(0)>=\"2\"&&n.charAt(3)>=\"2\")n=\"1\"+n;if(n.length==11&&n.charAt(0)==\"1\"&&n.charAt(1)>=\"2\"&&n.charAt(4)>=\"2\")switch(K){case \"1\":lpSetValue(c,a,n.substring(1,4));"
			+ "break;case \"2\":lpSetValue(c,a,n.substring(4,7));break;case \"3\":lpSetValue(c,a,n.substring(7,11))}else lpSetValue(c,a,d,true);break;case \"mobilephone23\":case \"evephone23\":case \"phone23\":case \"fax23\":"
			+ "G=f.substring(0,f.length-2);g=e.phone;if(\"evephone\"==G)g=e.evephone;if(\"fax\"==G)g=e.fax;if(\"mobilephone\"==G)g=e.mobilephone;d=lpdec(g);if(d.length<=3)d=\"\";n=d.replace(/\\D/g,\"\");"
			+ "if(n.length==10&&n.charAt(0)>=\"2\"&&n.charAt(3)>=\"2\")n=\"1\"+n;if(n.length==11&&n.charAt(0)==\"1\"&&n.charAt(1)>=\"2\"&&n.charAt(4)>=\"2\"){b=(x<=0||x>=8)&&(h<=0||h>=8)?true:false;"
			+ "lpSetValue(c,a,n.substring(4,7)+(b?\"-\":\"\")+n.substring(7,11))}else lpSetValue(c,a,d,true);break;case \"mobilephone\":case \"evephone\":case \"phone\":"
			+ "case \"fax\":G=f;g=e.phone;var u=e.countryphone;if(\"evephone\"==G){g=e.evephone;u=e.countryevephone}if(\"fax\"==G){g=e.fax;u=e.countryfaxphone}if(\"mobilephone\"==G)"
			+ "{g=e.mobilephone;u=e.countrymobphone}d=lpdec(g);if(d.length<=3)d=\"\";if(d.length==11&&d.match(/^\\d+$/)&&d.charAt(0)==\"1\"&&d.charAt(1)>=\"2\"&&d.charAt(4)>=\"2\"){d=d.substring(1);"
			+ "if(h<=0||h>=12)d=d.substring(0,3)+\"-\"+d.substring(3,6)+\"-\"+d.substring(6,10)}else if(d.length>=2){var t=lpdec(u),Y=get_phone_code(t);if(Y&&d.indexOf(Y)==0&&d.charAt(Y.length)==\"0\")d=d.substring(Y.length)}"
			+ "lpSetValue(c,a,d,true);break;case \"zip1\":d=lpdec(e.zip);n=d.replace(/\\D/g,\"\");if(n.length==5||n.length==9)d=n.substring(0,5);else if(k==\"ja-JP\"&&n.length==7)d=n.substring(0,3);"
			+ "else{var j=d.replace(/[^A-Za-z0-9]/g,\"\");if(j.match(/^(?:[A-Za-z]\\d){3}$/))d=j.substring(0,3);else if(j.match(/^[A-Za-z]{1,2}\\d[A-Za-z0-9]?\\d[A-Za-z]{2}$/))d=j.substring(0,j.length-3);"
			+ "else if(j.length<d.length){var T=d.split(/[^A-Za-z0-9]+/);d=T[0]}}lpSetValue(c,a,d);break;case \"zip2\":d=lpdec(e.zip);n=d.replace(/\\D/g,\"\");"
			+ "b=false;if(n.length==5){d=\"\";b=true}else if(n.length==9)d=n.substring(5,9);else if(k==\"ja-JP\"&&n.length==7)d=n.substring(3,7);else{j=d.replace(/[^A-Za-z0-9]/g,\"\");if(j.match(/^(?:[A-Za-z]\\d)"
			+ "{3}$/))d=j.substring(3,6);else if(j.match(/^[A-Za-z]{1,2}\\d[A-Za-z0-9]?\\d[A-Za-z]{2}$/))d=j.substring(j.length-3);else if(j.length<d.length){T=d.split(/[^A-Za-z0-9]+/);d=T[1]}}lpSetValue(c,a,d,false,false,b);break;"
			+ "case \"gender\":d=lpdec(e.gender).toUpperCase();if(d!=\"\"){l=d;if(d==\"M\")l=lpgs(\"Male\",k);if(d==\"F\")l=lpgs(\"Female\",k);l=l.toUpperCase();if(a.type==\"select-one\")"
			+ "for(b=0;b<a.options.length;b++){var v=lptrim(a.options[b].text).toUpperCase(),W=lptrim(a.options[b].value).toUpperCase();if(W.indexOf(d)==0||v.indexOf(d)==0||W.indexOf(l)==0||v.indexOf(l)==0){a.selectedIndex=b;"
			+ "break}}else if(a.type==\"radio\"){W=lptrim(a.value).toUpperCase();if(W.indexOf(d)==0||W.indexOf(l)==0)a.checked=true;else if((J=a.parentNode)&&J.childNodes){for(b=0;b<J.childNodes.length;b++)if(J.childNodes[b]==a)break;if(b<J.childNodes.length-1){P=J.childNodes[b+1];var aa=lptrim(P.nodeValue).toUpperCase();if(P.nodeType==3&&(aa.indexOf(d)==0||aa.indexOf(l)==0))a.checked=true;else if(P.nodeType==3&&b<J.childNodes.length-2||P.nodeType==1){q=P.nodeType==1?J.childNodes[b+1]:J.childNodes[b+2];if(q.nodeType==1&&q.tagName==\"LABEL\"&&q.htmlFor==a.id){Q=lpGetText(q,a);var R=lptrim(Q).toUpperCase();if(R.indexOf(d)==0||R.indexOf(l)==0)a.checked=true}else if(q.nodeType==1&&q.tagName==\"IMG\"&&typeof q.alt==\"string\")"
			+ "{Q=q.alt;var C=lptrim(Q).toUpperCase();if(C.indexOf(d)==0||C.indexOf(l)==0)a.checked=true}}}}}else lpSetValue(c,a,d)}break;"
			+ "case \"age\":var B=lpdec(e.birthday);if(B!=\"\"){var X=parseInt(B.substring(0,4)),Z=parseInt(B.substring(5,7));"
			+ "w=parseInt(B.substring(8,10));var U=new Date,H=U.getFullYear(),ca=U.getMonth()+1,ba=U.getDate();d=H-X;if(ca<Z||ca==Z&&ba<w)d--;"
			+ "if(a.type==\"select-one\")for(b=0;b<a.options.length;b++){var da=a.options[b].text;n="
			+ "c=-1;if(i=da.match(/(\\d+)\\D+(\\d+)/)){c=parseInt(i[1]);n=parseInt(i[2])}else if(i=da.match(/^\\d+/)){var $=parseInt(i[0]);if(b<a.options.length/2){c=0;"
			+ "n=$}else{c=$;n=99999}}else if(i=da.match(/\\d+$/)){$=parseInt(i[0]);if(b<a.options.length/2){c=0;n=$-1}"
			+ "else{c=$+1;n=99999}}if(c!=-1&&n!=-1&&d>=c&&d<=n){a.selectedIndex=b;break}}else lpSetValue(c,a,d)}break;"
			+ "case \"housenumber\":case \"housenumbername\":d=lpdec(e.address1);i=d.match(/^\\d+/);if(!i){d=lpdec(e.address2);"
			+ "i=d.match(/^\\d+/)}if(!i){d=lpdec(e.address3);i=d.match(/^\\d+/)}if(i){lpSetValue(c,a,i[0]);break}else "
			+ "if(f==\"housenumber\")break;case \"housename\":d=lpdec(e.address1);d=d.replace(/^\\d+\\s*/,\"\");"
			+ "lpSetValue(c,a,d)}a.value!=I&&fire_onchange(a)}}catch(ea){lpReportError(\"Failure with filling form field: \"+ea+\" ln: \"+ea.lineNumber)}}function lpGetCCType(c)"
			+ "{var a=\"UNK\";if((c.substring(0,2)==\"34\"||c.substring(0,2)==\"37\")&&c.length==15)a=\"AMEX\";else "
			+ "if((c.substring(0,4)==\"6011\"||c.substring(0,2)==\"65\")&&c.length==16)a=\"DISC\";else if((c.substring(0,2)==\"51\"||c.substring(0,2)==\"52\"||c.substring(0,2)==\"53\"||c.substring(0,2)==\"54\"||c.substring(0,2)==\"55\")&&c.length==16)a=\"MC\";"
			+ "else if((c.substring(0,6)==\"417500\"||c.substring(0,4)==\"4917\"||c.substring(0,4)==\"4913\"||c.substring(0,4)==\"4508\"||c.substring(0,4)==\"4844\")&&c.length==16)a=\"ELECTRON\";else if(c.substring(0,1)==\"4\"&&c.length==16)a=\"VISA\";"
			+ "else if((c.substring(0,4)==\"5018\"||c.substring(0,4)==\"5020\"||c.substring(0,4)==\"5038\"||c.substring(0,4)==\"6304\"||c.substring(0,4)==\"6759\"||c.substring(0,4)==\"6761\")&&c.length>=12&&c.length<=19)a=\"MAESTRO\";"
			+ "else if((c.substring(0,4)==\"6334\"||c.substring(0,4)==\"6767\")&&(c.length==16||c.length==18||c.length==19))a=\"SOLO\";return a}function CCTypeMatch(c,a){c=c.toUpperCase();"
			+ "a=a.toUpperCase();if(c==\"AMEX\"&&a.indexOf(\"BANAMEX\")!=-1)return false;if(a.indexOf(c)!=-1)return true;else switch(c){case \"AMEX\":return a.indexOf(\"AMERICAN\")!=-1||a.indexOf(\"AMX\")!=-1;case \"DISC\":return a.indexOf(\"DIS\")!=-1;case \"MC\":return a.indexOf(\"MASTER\")!=-1;case \"VISA\":return a.indexOf(\"VSA\")!=-1;default:return false}}"
			+ "function lpSetValue(c,a,f,h,e,k){if(f!=\"\"||k){if(typeof a.maxLength!=\"undefined\"&&g_allowtruncate){k=parseInt(a.maxLength);if(k>0&&f.length>k){if(h)return;f=e?f.substring(f.length-k):f.substring(0,k)}}if(c)"
			+ "{if(typeof c.formfillfields==\"undefined\")c.formfillfields=[];c.formfillfields[getname(a)]=f}a.value=f}}"
			+ "var lpgettext_abort=false;function lpGetText(c,a,f,h){f||(lpgettext_abort=false);if(c==a){lpgettext_abort=true;return\"\"}if(c.nodeType==3)return strip(c.nodeValue).length>2?c.nodeValue:\"\";f=[];"
			+ "var e=0,k=typeof c.tagName==\"string\"?c.tagName:\"\";if(c.lp_too_many)return\"\";var r=c&&c.style&&!lpIsVisible(c,true);"
			+ "h=false;if(k==\"LABEL\")h=true;e=0;if(k!=\"OPTION\"&&k!=\"SCRIPT\"&&k!=\"TEXTAREA\"&&!r)for(;typeof c.childNodes[e]!=\"undefined\";){"
			+ "f[f.length]=lpGetText(c.childNodes[e],a,true,h);if(lpgettext_abort)break;if(e++>50){c.lp_too_many=1;return\"\"}}"
			+ "c=\"|\";if(typeof h!=\"undefined\"&&h)c=\"\";return f.join(c)}function get_phone_code(c){var a=[];a.AND=376;a.ARE=971;a.AFG=93;a.ATG=1;a.AIA=1;a.ALB=355;a.ARM=374;a.ANT=599;"
			+ "a.AGO=244;a.ATA=672;a.ARG=54;a.ASM=1;a.AUT=43;a.AUS=61;a.ABW=297;a.ALA=358;a.AZE=994;a.BIH=387;a.BRB=1;a.BGD=880;a.BEL=32;a.BFA=226;a.BGR=359;a.BHR=973;a.BDI=257;a.BEN=229;a.BLM=590;"
			+ "a.BMU=1;a.BRN=673;a.BOL=591;a.BRA=55;a.BHS=1;a.BTN=975;a.BVT=47;a.BWA=267;a.BLR=375;a.BLZ=501;a.CAN=1;a.CCK=61;a.COD=243;a.CAF=236;a.COG=242;a.CHE=41;a.CIV=225;a.COK=682;a.CHL=56;a.CMR=237;"
			+ "a.CHN=86;a.COL=57;a.CRI=506;a.CUB=53;a.CPV=238;a.CXR=61;a.CYP=357;a.CZE=420;a.DEU=49;a.DJI=253;a.DNK=45;a.DMA=1;a.DOM=1;a.DZA=213;a.ECU=593;a.EST=372;a.EGY=20;a.ESH=212;a.ERI=291;"
			+ "a.ESP=34;a.ETH=251;a.FIN=358;a.FJI=679;a.FLK=500;a.FSM=691;a.FRO=298;a.FRA=33;a.GAB=241;a.GBR=44;a.GRD=1;a.GEO=995;a.GUF=594;a.GGY=44;a.GHA=233;a.GIB=350;a.GRL=299;a.GMB=220;a.GIN=224;"
			+ "a.GLP=590;a.GNQ=240;a.GRC=30;a.SGS=995;a.GTM=502;a.GUM=1;a.GNB=245;a.GUY=592;a.HKG=852;a.HMD=672;a.HND=504;a.HRV=385;a.HTI=509;a.HUN=36;a.IDN=62;a.IRL=353;a.ISR=972;a.IMM=44;"
			+ "a.IND=91;a.IOT=246;a.IRQ=964;a.IRN=98;a.ISL=354;a.ITA=39;a.JEY=44;a.JAM=1;a.JOR=962;a.JPN=81;a.KEN=254;a.KGZ=996;a.KHM=855;a.KIR=686;a.COM=269;a.KNA=1;a.PRK=850;a.KOR=82;a.KWT=965;"
			+ "a.CYM=1;a.KAZ=7;a.LAO=856;a.LBN=961;a.LCA=1;a.LIE=423;a.LKA=94;a.LBR=231;a.LSO=266;a.LTU=370;a.LUX=352;a.LVA=371;a.LBY=218;a.MAR=212;a.MCO=377;a.MDA=373;a.MNE=382;a.MAF=590;a.MDG=261;"
			+ "a.MHL=692;a.MKD=389;a.MLI=223;a.MMR=95;a.MNG=976;a.MAC=853;a.MNP=1;a.MTQ=596;a.MRT=222;a.MSR=1;a.MLT=356;a.MUS=230;a.MDV=960;a.MWI=265;a.MEX=52;a.MYS=60;a.MOZ=258;a.NAM=264;"
			+ "a.NCL=687;a.NER=227;a.NFK=672;a.NGA=234;a.NIC=505;a.NLD=31;a.NOR=47;a.NPL=977;a.NRU=674;a.NIU=683;a.NZL=64;a.OMN=968;a.PAN=507;a.PER=51;a.PYF=689;a.PNG=675;a.PHL=63;a.PAK=92;a.POL=48;"
			+ "a.SPM=508;a.PCN=872;a.PRI=1;a.PSE=970;a.PRT=351;a.PLW=680;a.PRY=595;a.QAT=974;a.REU=262;a.ROU=40;a.SRB=381;a.RUS=7;a.RWA=250;a.SAU=966;a.SLB=677;a.SYC=248;a.SDN=249;a.SWE=46;a.SGP=65;"
			+ "a.SHN=290;a.SVN=386;a.SJM=47;a.SVK=421;a.SLE=232;a.SMR=378;a.SEN=221;a.SOM=252;a.SUR=597;a.STP=239;a.SLV=503;a.SYR=963;a.SWZ=268;a.TCA=1;a.TCD=235;a.ATF=596;a.TGO=228;a.THA=66;a.TJK=992;"
			+ "a.TKL=690;a.TLS=670;a.TKM=993;a.TUN=216;a.TON=676;a.TUR=90;a.TTO=1;a.TUV=688;a.TWN=886;a.TZA=255;a.UKR=380;a.UGA=256;a.UMI=1;a.USA=1;a.URY=598;a.UZB=998;a.VAT=379;a.VCT=1;a.VEN=58;"
			+ "a.VGB=1;a.VIR=1;a.VNM=84;a.VUT=678;a.WLF=681;a.WSM=685;a.YEM=967;a.MYT=262;a.YUG=381;a.ZAF=27;a.ZMB=260;a.ZWE=263;"
			+ "return typeof a[c]!=\"undefined\"?\"\"+a[c]:null};function lpReportError(msg, url){/*alert(msg);*/}"
			+ "function lpgs(s, locale, silent, fallback){if (typeof(translations) != 'undefined') { if (typeof(locale) != 'undefined' && locale && typeof(translations[locale]) != 'undefined' && typeof(translations[locale][s]) != 'undefined') { return translations[locale][s]; } if (typeof(translations['en-US']) != 'undefined' && typeof(translations['en-US'][s]) != 'undefined') { return translations['en-US'][s]; } } return s;}"
			+ "function lpdbg(type, string){/*alert(string);*/}"
			
			+ "function lpConfirmYesNo(msg, win){return confirm(msg);}"
			+ "function lpdec(s){return s;}"
			
			+ "function LP_form_fill() { lpformfills = new Array(LP_to_formfill); var lp_win; var lp_doc; try { lp_win = window.top; lp_doc = lp_win.document; } catch (lp_e) { lp_win = window; lp_doc = document; } lpCheckFormFill(null, lp_doc, true, false, LP_to_formfill.ffid, 1, lp_win); }";
}
