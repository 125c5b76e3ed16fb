package com.renvetro.kmc.dap;

/**
 * Values are set once in the constructor and there are no setters. The path is stored as given.
 */
public class AlbumArtInfo {

	private long _albumId = 0;

	private int _dirId = 0;

	private int _width = 0;

	private int _height = 0;

	private long _size = 0;

	private String _path = "";

	public AlbumArtInfo(long albumId, int dirId, int width, int height, long size, String path) {
		_albumId = albumId;
		_dirId = dirId;
		_width = width;
		_height = height;
		_size = size;
		_path = path;
	}
	
	/**
	 * Retrieves Directory Id
	 * @return Directory Id
	 */
	public int getDirId() {
		return _dirId;
	}
	
	/**
	 * Retrieves Album Id
	 * @return Album Id
	 */
	public long getId() {
		return _albumId;
	}

	/**
	 * Retrieves thumbnail width 
	 * @return thumbnail width
	 */
	public int getWidth()
	{
		return _width;
	}
	
	/**
	 * Retrieves thumbnail height 
	 * @return thumbnail height
	 */
	public int getHeight()
	{
		return _height;
	}
	
	/**
	 * Retrieves thumbnail image size 
	 * @return thumbnail image size
	 */
	public long getSize()
	{
		return _size;
	}
	
	/**
	 * Retrieves thumbnail path 
	 * @return thumbnail path
	 */
	public String getPath() {
		return _path;
	}
}
