/*
 * Holds one folder's display name, container and item ids, local path and favorite flag. Sorting
 * puts favorites first, then orders by display name ignoring case, with a null name treated as
 * empty.
 */
package com.obdator.security.sync;

public class SyncFolder implements Comparable<SyncFolder>
{
	private String m_displayName;
	private String m_containerId;
	private String m_itemId;
	private String m_localPath;
	private boolean m_isFavorite;
	private String m_containerName;
	
	/**
	 * Copies the display name, both ids, the local path and the favorite flag from the source.
	 */
	public SyncFolder(SyncFolder folder)
	{
		m_displayName = folder.m_displayName;
		m_itemId = folder.m_itemId;
		m_containerId = folder.m_containerId;
		m_localPath = folder.m_localPath;
		m_isFavorite = folder.m_isFavorite;
	}

	public SyncFolder(String label, String driveId, String itemId, String localPath, boolean isFavorites)
	{
		m_displayName = label;
		m_itemId = itemId;
		m_containerId = driveId;
		m_localPath = localPath;
		m_isFavorite = isFavorites;
	}
	
	public String getDisplayName()
	{
		return m_displayName;
	}
	
	public String getContainerId()
	{
		return m_containerId;
	}
	
	public String getItemId()
	{
		return m_itemId;
	}
	
	public String getLocalPath()
	{
		return m_localPath;
	}
	
	public void setContainerName(String containerName)
	{
		m_containerName = containerName;
	}
	
	public boolean isFavoritesFolder()
	{
		return m_isFavorite;
	}
	
	@Override
	public int compareTo(SyncFolder another) {
		
		// Example: a favorite "zeta" sorts before a non-favorite "alpha"; "Beta" after "alpha",
		// since "beta" compares greater.
		int iRet = 0;		
		if (m_isFavorite != another.m_isFavorite)
			iRet = m_isFavorite ? -1 : 1;
		else
		{
			String lCompare = m_displayName != null ? m_displayName.toLowerCase() : "";
			String lComparedTo = another.m_displayName != null ? another.m_displayName.toLowerCase() : "";
			iRet = lCompare.compareTo(lComparedTo);
		}
		return iRet;		
	}
}
