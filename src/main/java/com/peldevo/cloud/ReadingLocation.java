/*
 * Mutable holder for one reading position: the device and app that recorded it, when, at what page
 * and with what bookmark string. The no-argument constructor starts every string at null and both
 * numbers at -1, the values JSONWriter treats as unset.
 */
package com.peldevo.cloud;

public class ReadingLocation
{
	private String deviceID;
	private String appID;
	private String deviceName;
	private String appName;
	private long lastReadTime;
	/**
	 * Held as a double so fractional positions survive; -1 marks no page.
	 */
	private double pageNumber;
	private String bookmark;	

	public ReadingLocation()
	{
	  this(null, null, null, null, -1, -1, null);
	}
	
	/**
	 * Reachable only from this package or from subclasses; it sets every field through the public
	 * setters.
	 */
	protected ReadingLocation(String deviceID, String appID, String deviceName, String appName, long lastReadTime, double pageNumber, String bookmark)
	{
    setDeviceID(deviceID);
    setAppID(appID);
    setDeviceName(deviceName);
    setAppName(appName);
    setLastReadTime(lastReadTime);
    setPageNumber(pageNumber);
    setBookmark(bookmark);
	}

  public String getDeviceID()
  {
    return deviceID;
  }

  public void setDeviceID(String deviceID)
  {
    this.deviceID = deviceID;
  }

  public String getAppID()
  {
    return appID;
  }

  public void setAppID(String appID)
  {
    this.appID = appID;
  }

  public String getDeviceName()
  {
    return deviceName;
  }

  public void setDeviceName(String deviceName)
  {
    this.deviceName = deviceName;
  }

  public String getAppName()
  {
    return appName;
  }

  public void setAppName(String appName)
  {
    this.appName = appName;
  }

  public long getLastReadTime()
  {
    return lastReadTime;
  }

  public void setLastReadTime(long lastReadTime)
  {
    this.lastReadTime = lastReadTime;
  }

  public double getPageNumber()
  {
    return pageNumber;
  }

  public void setPageNumber(double pageNumber)
  {
    this.pageNumber = pageNumber;
  }

  public String getBookmark()
  {
    return bookmark;
  }

  public void setBookmark(String bookmark)
  {
    this.bookmark = bookmark;
  }	
}
