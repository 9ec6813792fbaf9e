/*
 * Holds one schedule entry read from a plist: an id, a title, reveal and countdown dates kept as
 * unparsed strings, a web page address, image names for the stages before, during and after the
 * reveal, a status and a scheduled flag. Every field has a getter and setter pair with no checks,
 * so null or empty values pass through unchanged and nothing ties the dates or image names to the
 * status.
 */
package com.dalsano.plist;

public class DataModel
{
	private int id;
	private String revealBeginDate;
	private String revealEndDate;
	private String webpageURL;
	private String preRevealImageName;
	private String currentRevealImageName;
	private String currentRevealHomeImageName;
	private String postRevealImageName;
	/**
	 * Entries start in HIBERNATE until a caller sets another status; ParsePlist never calls
	 * setStatus, so every entry it builds keeps this value.
	 */
	private ScheduleStatus status = ScheduleStatus.HIBERNATE;
	private String countdownBeginDate;
	private String title;	
	/**
	 * False until setScheduled is called; ParsePlist leaves it false as well.
	 */
	private boolean scheduled = false;

	public int getID()
	{
		return id;
	}

	public void setID(int id)
	{
		this.id = id;
	}

	public String getRevealBeginDate()
	{
		return revealBeginDate;
	}

	public void setRevealBeginDate(String revealBeginDate)
	{
		this.revealBeginDate = revealBeginDate;
	}

	public String getRevealEndDate()
	{
		return revealEndDate;
	}

	public void setRevealEndDate(String revealEndDate)
	{
		this.revealEndDate = revealEndDate;
	}

	public String getWebPageURL()
	{
		return webpageURL;
	}

	public void setWebPageURL(String webpageURL)
	{
		this.webpageURL = webpageURL;
	}

	public String getPreRevealImageName()
	{
		return preRevealImageName;
	}

	public void setPreRevealImageName(String preRevealImageName)
	{
		this.preRevealImageName = preRevealImageName;
	}

	public String getCurrentRevealImageName()
	{
		return currentRevealImageName;
	}

	public void setCurrentRevealImageName(String currentRevealImageName)
	{
		this.currentRevealImageName = currentRevealImageName;
	}

	public String getCurrentRevealHomeImageName()
	{
		return currentRevealHomeImageName;
	}

	public void setCurrentRevealHomeImageName(String currentRevealHomeImageName)
	{
		this.currentRevealHomeImageName = currentRevealHomeImageName;
	}

	public String getPostRevealImageName()
	{
		return postRevealImageName;
	}

	public void setPostRevealImageName(String postRevealImageName)
	{
		this.postRevealImageName = postRevealImageName;
	}

	public ScheduleStatus getStatus()
	{
		return status;
	}

	public void setStatus(ScheduleStatus status)
	{
		this.status = status;
	}

	public String getCountdownBeginDate()
	{
		return countdownBeginDate;
	}

	public void setCountdownBeginDate(String countdownBeginDate)
	{
		this.countdownBeginDate = countdownBeginDate;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setScheduled(boolean stat)
	{
		this.scheduled = stat;
	}
	
	public boolean isScheduled()
	{
		return this.scheduled;
	}
			
	/**
	 * The four stages an entry can be in; HIBERNATE is the starting value of every new DataModel.
	 */
	public static enum ScheduleStatus
	{
		CURRENT, FUTURE, HIBERNATE, PAST;
	}
}
