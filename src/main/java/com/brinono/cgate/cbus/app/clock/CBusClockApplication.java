/*
 * Keeps a network clock as a millisecond offset from the system clock, and exchanges time and date
 * signals with the network. processResponse parses incoming hex SAL strings into time, date and
 * refresh commands. Time and date signals move timeOffset and push back nextUpdateTime through
 * scheduleNextUpdate. The date and time methods either report the offset-adjusted clock or send
 * command objects. When the "master" setting is "yes", isReady starts a thread running run, which
 * broadcasts time and date once nextUpdateTime passes. onStart and onStop end that thread by
 * clearing clockThread and interrupting it.
 */
package com.brinono.cgate.cbus.app.clock;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import unnamed.AddressMatchSet;
import unnamed.TraceLog;
import unnamed.CommandResultList;
import unnamed.CommandResult;
import unnamed.BooleanConfigProperty;
import unnamed.DateTimeProperty;
import unnamed.LongProperty;
import unnamed.Timestamp;
import unnamed.ByteStringUtil;
import unnamed.AccessSession;
import unnamed.GlobalConfig;
import unnamed.ExposedCommandHandler;

public class CBusClockApplication extends CBusBaseApplication implements Runnable
{
	private int                            state = 0;
	LongProperty                           offsetSetting;
	BooleanConfigProperty                  primaryMasterSetting;
	DateTimeProperty                       nextUpdateSetting;
	/**
	 * Milliseconds added to the system clock to get network time. updateOffset sets it from
	 * received signals, and a "system" date or time request sets it back to zero.
	 */
	Long                                   timeOffset            = Long
		                                                         .valueOf(0);
	private Long                           lastDateCommand       = Long
		                                                         .valueOf(0);
	/**
	 * Wall-clock milliseconds at which the last time signal was applied.
	 */
	private Long                           lastTimeCommand       = Long
		                                                         .valueOf(0);
	/**
	 * Construction instant, used as the base of the first schedule in resetNextUpdate.
	 */
	private Long                           startTime             = Long
		                                                         .valueOf(0);
	/**
	 * The run loop keeps going only while the running thread is the one stored here, so setting
	 * this to null stops the loop.
	 */
	private Thread                         clockThread           = null;
	boolean                                primaryMode           = false;
	/**
	 * Absolute epoch milliseconds after which run broadcasts time and date.
	 */
	Long                                   nextUpdateTime        = Long
	                                                                 .valueOf(0);
	/**
	 * When true, scheduleNextUpdate waits one update interval; when false it waits two.
	 */
	private boolean                        timeSet               = false;
	/**
	 * Makes the bad update-interval warning appear at most once per instance.
	 */
	private boolean                        warnOnBadInterval     = true;
	/**
	 * Counts time and date signals from units other than this one's own address; run marks the
	 * time as set only while this is zero.
	 */
	private int                            unitChangeCount       = 0;
	
	public CBusClockApplication(CBusBaseNetwork network, int address,
		String name, String description)
	{
		super(network, address, name, description);
		
		// Each property is added to the inherited attributes collection right after it is built,
		// so all three are registered with the application.
		offsetSetting =
			new LongProperty("Offset",
				"Offset from the system time to " + "the network time",
				2, 3,
				new CBusClockApplication.OffsetChecker(), 0L, 0L,
				Long.MAX_VALUE);
		attributes.add(offsetSetting);
		primaryMasterSetting =
			new BooleanConfigProperty("PrimaryMasterEnabled", "True if C-Gate"
				+ " is the primary master clock", 2,
				8, new CBusClockApplication.BooleanChecker(),
				false);
		attributes.add(primaryMasterSetting);
		nextUpdateSetting =
			new DateTimeProperty("PrimaryMasterNextUpdateTime", "The next"
				+ " scheduled primary master clock update",
				2, 5,
				new CBusClockApplication.DateTimeChecker());
		attributes.add(nextUpdateSetting);
		startTime = Long.valueOf(System.currentTimeMillis());
		// Any value other than "primary" (case ignored), including the default "secondary",
		// selects secondary mode.
		primaryMode =
			lookupSetting("mastermode", "secondary")
				.equalsIgnoreCase("primary");
	}
	
	@Override
	public final void validateAddress(String request, AddressMatchSet source,
		boolean admin, String origin) throws DoesNotExistException
	{
		// Throws for every request, so no address under this application ever validates.
		throw new DoesNotExistException();
	}
	
	@Override
	public final boolean isEnabled()
	{
		return true;
	}
	
	@Override
	public final boolean isReady()
	{
		// The clock thread is created lazily, on the first call that finds "master" set to "yes"
		// and no thread running. The method returns true either way.
		if (lookupSetting("master", "no").equalsIgnoreCase("yes"))
		{
			if (clockThread == null)
			{
				clockThread = new Thread(this, "Clock Application Thread"
					+ " (" + signature.getName() + ")");
				clockThread.start();
			}
		}
		return true;
	}
	
	@Override
	public final void onStart()
	{
		setState(4);
		// The field is copied before it is cleared, so the interrupt reaches the old thread. That
		// thread then sees it no longer matches clockThread and exits. A later isReady call can
		// start a new one.
		Thread oldThread = clockThread;
		clockThread = null;
		if (oldThread != null)
			oldThread.interrupt();
	}
	
	@Override
	public final void onStop()
	{
		Thread oldThread = clockThread;
		clockThread = null;
		if (oldThread != null)
			oldThread.interrupt();
		setState(2);
	}
	
	@Override
	public final void refresh()
	{
		// Rebuilds the schedule from startTime rather than from the current time.
		resetNextUpdate();
	}
	
	@Override
	public final void logState()
	{
		SysEvent
			.log(3, 701, signature, "state=" + getState());
	}
	
	@Override
	protected final boolean processResponse(String sal, int sourceUnit,
		CommandResult[] metaResults)
	{
		CommandResultList metaResultList;
		boolean result;
		int salLen;
		int salPos;
		
		result = true;
		
		// sal is a hex string that may hold several commands in a row. Each command starts with a
		// two-character code, and two more characters follow that are skipped. Parsing stops at
		// the first bad command, and any commands before it have already been applied.
		salLen = sal.length();
		salPos = 0;
		metaResultList = new CommandResultList(metaResults);

		// Runs while at least four characters remain, so a shorter tail is ignored. Example:
		// salLen 12 and one time signal gives salPos 0, then 12, and 12 <= 8 fails.
		while (salPos <= (salLen - 4))
		{
			int commandCode;
			
			try
			{
				commandCode = ByteStringUtil.firstByte(sal.substring(salPos, salPos + 2));
			}
			catch (java.lang.NumberFormatException nfe)
			{
				result = false;
				SysEvent.log(4, 824, signature, "bad SAL response: " + sal);
				break;
			}

			if (commandCode == 0x0D) //TIME_SIGNAL 
			{
				int hour;
				int mins;
				int secs;
				int osflag;
				int daylightSavingTime;
				
				// A time signal needs 12 characters from salPos. With salLen 10 and salPos 0, 0 >
				// -2 holds, so the command is rejected.
				if (salPos > (salLen - 12)) // do we have a whole command there?
				{
					result = false;
					SysEvent.log(4, 824, signature, "unknown response: " + sal);
					break;
				}
				
				try {
					// The fields start at offset 4. A NumberFormatException from any of them lands
					// in the catch below.
					hour = parseHexInRange(sal.substring(salPos + 4, salPos + 6), 0, 23); // hour
					mins = parseHexInRange(sal.substring(salPos + 6, salPos + 8), 0, 59); // minutes
					secs = parseHexInRange(sal.substring(salPos + 8, salPos + 10), 0, 59); // seconds
					daylightSavingTime = parseHexInRange(sal.substring(salPos + 10, salPos + 12), 0, 255); // daylight saving time
					
					// Only 0, 1 and 255 are accepted as the daylight-saving byte; any other value
					// goes down the same failure path as a parse error.
					if ((daylightSavingTime > 1) && (daylightSavingTime < 255))
						throw new java.lang.NumberFormatException();
				}
				catch (java.lang.NumberFormatException numberFormatException)
				{
					result = false;
					SysEvent.log(4, 824, signature, "unknown response: " + sal);
					break;
				}
				
				// Every failure breaks out of the loop, so result is still true here and applyTime
				// always runs.
				result = result && applyTime(hour, mins, secs, daylightSavingTime, sourceUnit, metaResultList);
				
				salPos += 12;
			}
			else
			{
				if (commandCode == 0x0E) //DATE_SIGNAL
				{
					int date;
					int month;
					int year;
					int dayOfWeek;
					
					// A date signal needs 14 characters: the code, two skipped characters, four
					// for the year, and two each for month, date and day of week.
					if (salPos > (salLen - 14)) // do we have a whole command there?
					{
						result = false;
						SysEvent.log(4, 824, signature, "unknown response: " + sal);
						break;
					}
					
					try
					{
						// The year takes four hex characters, for example "07E8" gives 2024.
						year = parseHexInRange(sal.substring(salPos + 4, salPos + 8), 0, Integer.MAX_VALUE); // year
						month = parseHexInRange(sal.substring(salPos + 8, salPos + 10), 1, 12); // month
						date = parseHexInRange(sal.substring(salPos + 10, salPos + 12), 1, 31); // date
						dayOfWeek = parseHexInRange(sal.substring(salPos + 12, salPos + 14), 0, 6); // day of week (0=Monday, 6=Sunday)
					}
					catch (java.lang.NumberFormatException numberFormatException)
					{
						result = false;
						SysEvent.log(4, 824, signature, "unknown response: " + sal);
						break;
					}
					
					result = result && applyDate(year, month, date, dayOfWeek, sourceUnit, metaResultList);
					
					salPos += 14;
				}
				else if (commandCode == 0x11) //REQUEST_REFRESH
				{
					// A refresh request is only logged and traced. It takes four characters.
					logInfo("request_refresh, sourceUnit=" + Integer.toString(sourceUnit) + metaResultList.describe());
					
					Timestamp now = new Timestamp();
					TraceLog.record(true, getLabel(), "request_refresh", signature, now.format(), sourceUnit, metaResultList.getResults());
					
					salPos += 4;
				}
				else
				{
					// An unknown code ends parsing, because its length is not known.
					result = false;
					SysEvent.log(4, 824, signature, "unknown SAL command: " + sal);
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Takes the current network time, replaces the year, month and date, and keeps the time of
	 * day. The new offset is the difference from the system clock. Example: system 2024-03-01
	 * 10:00 with offset 0, and a signal of 2024-03-02, gives an offset of about +86,400,000 ms.
	 * Day of week is only logged.
	 */
	private boolean applyDate(int year, int month, int date, 
		int dayOfWeek, int sourceUnit, CommandResultList metaResultList)
	{
		GregorianCalendar systemDate;
		systemDate = currentCalendar();
		systemDate.set(Calendar.YEAR, year);
		// Example: month 3 (March) becomes 2.
		systemDate.set(Calendar.MONTH, month - 1); // months count from zero
		systemDate.set(Calendar.DATE, date);
		updateOffset(systemDate);
		
		String dateString = 
			Integer.toString(year) + "-" + 
			padTwoDigits(Integer.toString(month)) + "-" +
			padTwoDigits(Integer.toString(date)) + " " + 
			Integer.toString(dayOfWeek); // 0=Mon, ... 6=Sun
		logInfo("date " + dateString + " sourceUnit=" + 
			Integer.toString(sourceUnit) + metaResultList.describe());
		TraceLog.record(true, getLabel(), "date", signature, 
			dateString, sourceUnit, metaResultList.getResults());

		// A signal that was heard postpones this application's own broadcast.
		scheduleNextUpdate(sourceUnit);

		return true;
	}
	
	/**
	 * Replaces hours, minutes and seconds in the current network time. Milliseconds are kept, and
	 * the daylight-saving flag is only logged. Example: network 10:00:00 and a signal of 10:00:30
	 * raises the offset by about 30,000 ms.
	 */
	private boolean applyTime(int hours, int minutes, int seconds,
		int daylightSavings, int sourceUnit, CommandResultList metaResultList)
	{
		GregorianCalendar systemTime;
		systemTime = currentCalendar();
		systemTime.set(Calendar.HOUR_OF_DAY, hours);
		systemTime.set(Calendar.MINUTE, minutes);
		systemTime.set(Calendar.SECOND, seconds);
		updateOffset(systemTime);
		
		String timeString = 
			padTwoDigits(Integer.toString(hours)) + ":" + 
			padTwoDigits(Integer.toString(minutes)) + ":" + 
			padTwoDigits(Integer.toString(seconds)) + " " +
			Integer.toString(daylightSavings);
		logInfo("time " + timeString + " sourceUnit=" + 
			Integer.toString(sourceUnit) + metaResultList.describe());
		TraceLog.record(true, getLabel(), "time", signature, 
			timeString, sourceUnit, metaResultList.getResults());
		
		lastTimeCommand = Long.valueOf(System.currentTimeMillis());
		scheduleNextUpdate(sourceUnit);
		
		return true;
	}
	
	/**
	 * Example with a 30-minute interval: timeSet true gives now + 1,800,000 ms; false gives now +
	 * 3,600,000 ms.
	 */
	private void scheduleNextUpdate(int sourceUnit)
	{
		Long now = Long.valueOf(System.currentTimeMillis());
		
		if (timeSet)
			nextUpdateTime =
				Long.valueOf(now.longValue()
					+ getUpdateInterval());
		else
			nextUpdateTime =
				Long.valueOf(now.longValue()
					+ (2 * getUpdateInterval()));
		
		if (sourceUnit != getUnitAddress())
			unitChangeCount++;
	}
	
	/**
	 * A default-zone calendar moved forward by timeOffset milliseconds.
	 */
	private GregorianCalendar currentCalendar()
	{
		GregorianCalendar equipment =
			new GregorianCalendar();
		// The offset is added as a long number of milliseconds.
		equipment.setTimeInMillis(equipment.getTimeInMillis()
			+ timeOffset.longValue());
		return equipment;
	}
	
	private void updateOffset(GregorianCalendar set)
	{
		long offset;
		GregorianCalendar now = new GregorianCalendar();

		offset = set.getTimeInMillis() - now.getTimeInMillis();
		timeOffset = Long.valueOf(offset);
	}
	
	/**
	 * Pads only one-character strings: "5" becomes "05", and "12" is returned unchanged.
	 */
	private static String padTwoDigits(String s) 
	{
		if (s.length() < 2) {
			return "0" + s;
		}
		return s;
	}	

	/**
	 * A null or empty value returns the current network date. "system" clears the offset and sends
	 * the system date. Any other value is parsed as yyyy-MM-dd and sent, and the local offset is
	 * not changed. Returns the "yyyy-MM-dd d" form of what was sent.
	 */
	public final String date(String dateValue, CommandResult originalRequester)
		throws MethodException
	{
		int year;
		int month;
		int date;
		int dayOfWeek;
		Date newTime;
		if (((dateValue == null) || dateValue.isEmpty())) // status request
		{
			GregorianCalendar calendar = currentCalendar();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1; // zero-based
			date = calendar.get(Calendar.DATE); 
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7 and MONDAY is 2. So Monday gives 0,
			// Saturday gives 5, and Sunday gives -1, which is remapped below.
			dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY; // 0=Mon;
			if (dayOfWeek < 0) {
				dayOfWeek = 6; // Calendar will give us -1 for Sunday, but spec wants 6
			}
			return Integer.toString(year) + "-" + 
				padTwoDigits(Integer.toString(month)) + "-" +
				padTwoDigits(Integer.toString(date)) + " " +
				Integer.toString(dayOfWeek); // 0=Mon, ... 6=Sun
		}
		else
		{
			if (dateValue.equalsIgnoreCase("system")) {
				newTime = new Date();
				timeOffset = Long.valueOf(0); // set offset to zero
			} else {
				// SimpleDateFormat is lenient by default, so "2024-13-01" rolls over to 2025-01-01
				// rather than failing.
				SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
				try
				{
					newTime = parser.parse(dateValue);
				}
				catch (java.text.ParseException exception)
				{
					throw new MethodParameterException("Bad date value");
				}
			}
			GregorianCalendar networkEquipment = currentCalendar();
			// setTime replaces the whole instant, so the offset from currentCalendar does not
			// reach the fields. Only the calendar's time zone matters.
			networkEquipment.setTime(newTime);
			year = networkEquipment.get(Calendar.YEAR);
			month = networkEquipment.get(Calendar.MONTH) + 1; // zero-based
			date = networkEquipment.get(Calendar.DATE); 
			dayOfWeek = networkEquipment.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY; // 0=Mon;
			if (dayOfWeek < 0) {
				dayOfWeek = 6; // Calendar will give us -1 for Sunday, but spec wants 6
			}
			CBusClockDateCommand dateCommand =
				new CBusClockDateCommand(originalRequester);
			dateCommand.attach(contextFromMessage(originalRequester),
				network);
			dateCommand.setFields(unitAddress, year, month, date, dayOfWeek);
			try
			{
				dateCommand.send();
			}
			catch (CBusCommandException exception)
			{
				// On a send failure timeSet is left as it was.
				throw new MethodException("sending command failed");
			}
			String dateString = 
					Integer.toString(year) + "-" + 
					padTwoDigits(Integer.toString(month)) + "-" +
					padTwoDigits(Integer.toString(date)) + " " +
					Integer.toString(dayOfWeek); // 0=Mon, ... 6=Sun
			// After an explicit set, later schedules wait a single interval.
			timeSet = true;

			return dateString;
		}
	}
	
	/**
	 * Works like date, with "HH:mm:ss". The parsed instant falls on the epoch day, and the fields
	 * are read back in the same zone, so they match the input. The flag is checked only after
	 * parsing, so a bad time is reported first.
	 */
	public final String time(String timeValue, int dstFlag,
		CommandResult originalRequester) throws MethodException
	{
		
		Date newTime;
		if (((timeValue == null) || timeValue.isEmpty())) // status request
		{
			GregorianCalendar calendar = currentCalendar();
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
			int minutes = calendar.get(Calendar.MINUTE);
			int seconds = calendar.get(Calendar.SECOND);
			// get the timezone and ask if we're in daylight savings time
			TimeZone tz = calendar.getTimeZone();
			int daylightFlag = 0;
			// The status flag comes from whether the default zone observes daylight time at the
			// network-time instant.
			if (tz.inDaylightTime(calendar.getTime())) {
				daylightFlag = 1;
			}
			return padTwoDigits(Integer.toString(hours)) + ":" + 
				padTwoDigits(Integer.toString(minutes)) + ":" + 
				padTwoDigits(Integer.toString(seconds)) + " " +
				Integer.toString(daylightFlag);
		}
		else
		{
			if (timeValue.equalsIgnoreCase("system")) {
				newTime = new Date();
				timeOffset = Long.valueOf(0); // set offset to zero
			} else {
				SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss");
				try
				{
					newTime = parser.parse(timeValue);
				}
				catch (java.text.ParseException exception)
				{
					throw new MethodParameterException("Bad time value");
				}
			}
			GregorianCalendar networkEquipment = currentCalendar();
			networkEquipment.setTime(newTime);
			int hours = networkEquipment.get(Calendar.HOUR_OF_DAY);
			int minutes = networkEquipment.get(Calendar.MINUTE);
			int seconds = networkEquipment.get(Calendar.SECOND);
			// This is the same set of flags that processResponse accepts.
			if ((dstFlag == 0) || (dstFlag == 1) || (dstFlag == 255)) {
				CBusClockTimeCommand timeCommand =
					new CBusClockTimeCommand(originalRequester);
				timeCommand.attach(contextFromMessage(originalRequester),
					network);
				timeCommand.setFields(unitAddress, hours, minutes, seconds, dstFlag);
				try
				{
					timeCommand.send();
				}
				catch (CBusCommandException exception)
				{
					throw new MethodException("sending command failed");
				}
				String dateString = 
						Integer.toString(hours) + ":" + 
						padTwoDigits(Integer.toString(minutes)) + ":" +
						padTwoDigits(Integer.toString(seconds)) + " " +
						Integer.toString(dstFlag);
				timeSet = true;

				return dateString;
			} else {
				throw new MethodParameterException(
					"Bad daylight-flag (should be 0, 1, or $FF)");
			}			
		}
	}
	
	/**
	 * Time and date come from one calendar snapshot, so they agree. A failed time send is
	 * reported, and the date send is still tried.
	 */
	private void broadcastTime(AccessSession session)
	{
		logInfo("Setting date and time (master mode)");
		
		GregorianCalendar calendar = currentCalendar();
		// prepare time-signal for broadcast
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		// get the timezone and ask if we're in daylight savings time
		TimeZone tz = calendar.getTimeZone();
		int daylightFlag = 0;
		if (tz.inDaylightTime(calendar.getTime())) {
			daylightFlag = 1;
		}

		// prepare date-signal for broadcast
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1; // zero-based
		int date = calendar.get(Calendar.DATE); 
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY; // 0=Mon;
		if (dayOfWeek < 0) {
			dayOfWeek = 6; // Calendar will give us -1 for Sunday, but spec wants 6
		}
		CBusClockTimeCommand timeCommand =
			new CBusClockTimeCommand(null);
		timeCommand.attach(session,
				network);
		timeCommand.setFields(unitAddress, hours, minutes, seconds, daylightFlag);
		try
		{
			timeCommand.send();
		}
		catch (CBusCommandException exception)
		{
			exception.report();
		}
		CBusClockDateCommand dateCommand =
			new CBusClockDateCommand(null);
		dateCommand.attach(session,
				network);
		dateCommand.setFields(unitAddress, year, month, date, dayOfWeek);
		try
		{
			dateCommand.send();
		}
		catch (CBusCommandException exception)
		{
			exception.report();
		}
	}
	
	/**
	 * A failure is reported and also rethrown to the caller.
	 */
	public final void requestRefresh(CommandResult originalRequester)
		throws MethodException
	{
		CBusClockRequestRefreshCommand refreshCommand =
			new CBusClockRequestRefreshCommand(originalRequester);
		refreshCommand.attach(contextFromMessage(originalRequester),
			network);
		refreshCommand.setCode(unitAddress);
		try
		{
			refreshCommand.send();
		}
		catch (CBusCommandException exception)
		{
			exception.report();
			throw new MethodException(exception.getMessage());
		}
	}
	
	@Override
	public final int getChannelCount()
	{
		return 0;
	}
	
	private static boolean disabled()
	{
		return false;
	}
	
	/**
	 * Determines whether this instance of C-Gate is the master clock interface
	 * 
	 * @return boolean true if enabled
	 */
	public static boolean isMasterEnabled()
	{
		return GlobalConfig.get("clock.master", "no")
			.equalsIgnoreCase("yes");
	}
	
	/**
	 * The interval is read once, when the thread starts. The loop wakes every 60 seconds, so
	 * broadcasts can come up to a minute after nextUpdateTime. An interrupt skips to the loop
	 * test, which exits if clockThread was cleared.
	 */
	@Override
	public void run()
	{
		Thread me = Thread.currentThread();
		Long now;
		
		long interval = getUpdateInterval();
		resetNextUpdate();
		unitChangeCount = 0;
		while (me == clockThread)
		{
			try
			{
				Thread.sleep(60000L);
			}
			catch (InterruptedException exception)
			{
				continue;
			}
			now = Long.valueOf(System.currentTimeMillis());
			// have we reached the next update time
			if (now.longValue() > nextUpdateTime.longValue())
			{
				// no other unit has sent a time signal, so our own schedule applies
				if (unitChangeCount == 0)
				{
					timeSet = true;
				}
				nextUpdateTime =
					Long.valueOf(now.longValue() + interval);
				// broadcast time-signal messages
				broadcastTime(network.getDefaultSession());
			}
		}
	}
	
	/**
	 * Staggers the first broadcast by unit address. Primary mode: unit 3 waits startTime + 3000
	 * ms. Secondary mode with a 30-minute interval: unit 3 waits startTime + 3,600,000 + 256 + 3
	 * ms.
	 */
	private void resetNextUpdate()
	{
		// Don't do everything at once
		int unitAddress = getUnitAddress();
		
		if (primaryMode)
		{
			nextUpdateTime =
				Long.valueOf(startTime.longValue()
					+ (unitAddress * 1000));
			timeSet = true;
		}
		else
		{
			nextUpdateTime =
				Long.valueOf(startTime.longValue()
					+ (2 * getUpdateInterval()) + 0x100 + unitAddress);
			timeSet = false;
		}
	}
	
	private int getPciUnitAddress()
	{
		// Returns the PCI address when a unit exists there and the address is not negative.
		// Otherwise it returns 0x100.
		int result;
		
		if (null == network.getUnit(network.getPciAddress()))
		{
			result = 0x100;
		}
		else
		{
			result = network.getPciAddress();
			if (result < 0)
			{
				result = 0x100;
			}
			
		}
		
		return result;
	}
	
	/**
	 * Converts the setting from minutes to milliseconds, with 30 minutes as the floor. Examples:
	 * "45" gives 2,700,000; "10" is raised to 1,800,000; "abc" falls back with a single warning.
	 * 40000 minutes overflows int to a negative value and is also raised to 30 minutes.
	 */
	private long getUpdateInterval()
	{
		int interval;
		try
		{
			interval =
				Integer.parseInt(lookupSetting("update-interval", "30")) * 60
					* 1000;
		}
		catch (NumberFormatException exception)
		{
			interval = 30 * 60 * 1000;
			if (warnOnBadInterval)
			{
				logWarning("Bad value for " + getLabel()
					+ ".update-interval, using default value of 30");
				warnOnBadInterval = false;
			}
		}
		if (interval < (30 * 60 * 1000))
		{
			interval = 30 * 60 * 1000;
		}
		return interval;
	}

	/**
	 * Each checker returns null for any value it is given.
	 */
	private class OffsetChecker
		extends ExposedCommandHandler
	{
		public String check(Object value)
		{
			return null;
		}
	}

	private class BooleanChecker
		extends ExposedCommandHandler
	{
		public String check(Object value)
		{
			return null;
		}
	}
	
	private class DateTimeChecker
		extends ExposedCommandHandler
	{
		public String check(Object value)
		{
			return null;
		}
	}
	
	public final Date getNextUpdateTime()
	{
		// Builds a new Date from the current schedule on every call.
		return new Date(nextUpdateTime.longValue());
	}

}
