package com.mg.p2pmaster;

/**
 * Store an entry in a folder content.
 * */
class tagFolderContentItem
{
	String m_name;
	String m_type;
	String m_time;
	long m_size;
	
	tagFolderContentItem()
	{
		m_size = 0;
	}
	
	public boolean isFolder()
	{
		// A null type, or any type other than "folder" in any case, is not a folder.
		return (m_type != null) && (m_type.compareToIgnoreCase("folder") == 0);
	}
};
