package com.obdator.engine;

import android.os.FileObserver;

abstract class WrFileObserver extends FileObserver
{
    String m_filePath;


    /**
     * Constructor
     * @param filePath: Full path of file to be observed
     */
    public WrFileObserver(String filePath)
    {
        //Instantiate FileObserver with reference to file path
        super(filePath);
        //Store reference to file path
        m_filePath = filePath;
    }

    /**
     * Retrieve file path being observed
     * @return Full path of file being observed
     */
    public String getFilePath()
    {
        return m_filePath;
    }
}
