/*
 * Holds one box's settings together with values read alongside them, such as the log's start and
 * end addresses, base year and interrupt byte. setDefaults fills the user settings with fixed
 * starting values. Device.loadConfig fills most fields from the box's reply, and
 * Device.writeConfig sends them back in the same layout. equals compares only the serial number
 * and the user settings, so two configs read at different moments still match when only the log
 * addresses, clock or interrupt byte differ.
 */
package cz.telvazo.ptaci.ptaci;

import android.text.TextUtils;

import java.util.Calendar;

/**
 * Třída pro práci s konfigurací zařízení
 * Obsahuje veškerá data využivaná a uchovávaná v SmartBoxu
 */
public class Config
{
	/**
	 * One letter and one to three digits, as setSerialNumber accepts; Device packs the number into
	 * ten bits and the letter above them.
	 */
	private String serialNumber;
	private int measurementRate;
	private int ledCurrent;
	private int thresholdLower;
	private int thresholdUpper;
	private int tagToGateDelay;
	private int gateToGateTimeout;
	private int nextReadDelay;
	private boolean innerGateEnabled;
	private int tagType;

	// fixní hodnoty
	private int readings;
	
	// přechodné hodnoty pro program
	private int addr;
	/**
	 * addr and prot bound the log in EEPROM: 8-byte records run from addr up to, but not
	 * including, prot.
	 */
	private int prot;
	/**
	 * Read from the box and passed to LogItem.parse when records are decoded.
	 */
	private int baseYear; // ROK
	/**
	 * Bits 5 to 7 of this byte give readings in Device.loadConfig.
	 */
	private int interrupt;
	/**
	 * Kept as a long because Device reads it as four unsigned bytes, which can exceed the int
	 * range.
	 */
	private long btwake;
	private int appH;
	private int appL;
	/**
	 * A Boolean, so it stays null until it is set.
	 */
	private Boolean battery;
	private Calendar localTime;
	private Calendar lastTimeRead;
	
	/**
	 * Sets only the user settings; the serial number, log addresses, interrupt, btwake and times
	 * keep their values.
	 */
	public void setDefaults()
	{
		// výchozí konfigurace
		setMeasurementRate(2);
		setLedCurrent(19);
		setThresholdLower(0);
		setThresholdUpper(3500);
		setReadings(1);
		setTagToGateDelay(1000);
		setGateToGateTimeout(1000);
		setNextReadDelay(1000);
		setInnerGateEnabled(true);
		setTagType(1);
	}
	
	/**
	 * Each record takes 8 bytes, so addr 0x100 and prot 0x140 give 64 / 8 = 8 records; the
	 * division drops any partial record.
	 */
	public int getNumberOfRecords()
	{
		return (getProt() - getAddr()) / 8;
	}
	
	/**
	 * Requires one ASCII letter followed by one to three digits, so "A7" and "b012" pass while
	 * "AB1" and "A1234" fail; a null argument throws NullPointerException.
	 */
	public static boolean validateSerialNumber(String serialNumber)
	{
		if(serialNumber.matches("[a-zA-Z]\\d{1,3}"))
			return true;
		else
			return false;
	}
	
	public String getSerialNumber()
	{
		return serialNumber;
	}
	
	public void setSerialNumber(String serialNumber) throws Exception
	{
		// && binds tighter than ||, so an empty string is accepted only while no serial is stored
		// yet; any other value must pass validateSerialNumber, or an Exception naming it is
		// thrown.
		if(this.serialNumber == null && serialNumber.length() == 0 || validateSerialNumber(serialNumber))
		{
			this.serialNumber = serialNumber;
		}
		else
			throw new Exception("Format: " + serialNumber);
	}
	
	public int getMeasurementRate()
	{
		return measurementRate;
	}
	
	public void setMeasurementRate(int measurementRate)
	{
		this.measurementRate = measurementRate;
	}
	
	public int getLedCurrent()
	{
		return ledCurrent;
	}
	
	public void setLedCurrent(int ledCurrent)
	{
		// Values of 20 and above are stored as 20, so 25 becomes 20; smaller values, negative ones
		// included, are stored unchanged.
		if(ledCurrent < 20)
			this.ledCurrent = ledCurrent;
		else
			this.ledCurrent = 20; // hlídáno na 20
	}
	
	public int getThresholdLower()
	{
		return thresholdLower;
	}
	
	public void setThresholdLower(int thresholdLower)
	{
		this.thresholdLower = thresholdLower;
	}
	
	public int getThresholdUpper()
	{
		return thresholdUpper;
	}
	
	public void setThresholdUpper(int thresholdUpper)
	{
		this.thresholdUpper = thresholdUpper;
	}
	
	public int getReadings()
	{
		return readings;
	}
	
	public void setReadings(int readings)
	{
		this.readings = readings;
	}
	
	public int getTagToGateDelay()
	{
		return tagToGateDelay;
	}
	
	public void setTagToGateDelay(int tagToGateDelay)
	{
		this.tagToGateDelay = tagToGateDelay;
	}
	
	public int getGateToGateTimeout()
	{
		return gateToGateTimeout;
	}
	
	public void setGateToGateTimeout(int gateToGateTimeout)
	{
		this.gateToGateTimeout = gateToGateTimeout;
	}
	
	public int getNextReadDelay()
	{
		return nextReadDelay;
	}
	
	public void setNextReadDelay(int nextReadDelay)
	{
		this.nextReadDelay = nextReadDelay;
	}
	
	public boolean isInnerGateEnabled()
	{
		return innerGateEnabled;
	}
	
	public void setInnerGateEnabled(boolean innerGateEnabled)
	{
		this.innerGateEnabled = innerGateEnabled;
	}
	
	public int getTagType()
	{
		return tagType;
	}
	
	public void setTagType(int tagType)
	{
		this.tagType = tagType;
	}

	public int getAddr()
	{
		return addr;
	}

	public void setAddr(int addr)
	{
		this.addr = addr;
	}

	public int getProt()
	{
		return prot;
	}

	public void setProt(int prot)
	{
		this.prot = prot;
	}

	public int getBaseYear()
	{
		return baseYear;
	}

	public void setBaseYear(int baseYear)
	{
		this.baseYear = baseYear;
	}

	public long getBtwake()
	{
		return btwake;
	}

	public void setBtwake(long btwake)
	{
		this.btwake = btwake;
	}

	public int getAppH()
	{
		return appH;
	}

	public void setAppH(int appH)
	{
		this.appH = appH;
	}

	public int getAppL()
	{
		return appL;
	}

	public void setAppL(int appL)
	{
		this.appL = appL;
	}

	public int getInterrupt()
	{
		return interrupt;
	}

	public void setInterrupt(int interrupt)
	{
		this.interrupt = interrupt;
	}
	
	public Boolean getBattery()
	{
		return battery;
	}
	
	public Calendar getLocalTime()
	{
		return localTime;
	}
	
	public void setLocalTime(Calendar localTime)
	{
		this.localTime = localTime;
	}
	
	public void setBattery(Boolean battery)
	{
		this.battery = battery;
	}

	public Calendar getLastTimeRead()
	{
		return lastTimeRead;
	}
	
	public void setLastTimeRead(Calendar lastTimeRead)
	{
		this.lastTimeRead = lastTimeRead;
	}
	
	/**
	 * To check if configs are equal
	 */
	@Override
	public boolean equals(Object obj)
	{
	    if (this == obj)
	    {
	        return true;
	    }
	    if (obj == null)
	    {
	        return false;
	    }
	    if (getClass() != obj.getClass())
	    {
	        return false;
	    }
	    Config config = (Config)obj;
	    // Serials match when both are null, or when both are non-null and have equal text.
	    if(!((getSerialNumber()==null && config.getSerialNumber()==null) || (getSerialNumber()!=null && config.getSerialNumber()!=null && TextUtils.equals(getSerialNumber(), config.getSerialNumber()))))
	    	return false;
	    if(getMeasurementRate() != config.getMeasurementRate())
	    	return false;
	    if(getLedCurrent() != config.getLedCurrent())
	    	return false;
	    if(getThresholdLower() != config.getThresholdLower())
	    	return false;
	    if(getThresholdUpper() != config.getThresholdUpper())
	    	return false;
	    if(getTagToGateDelay() != config.getTagToGateDelay())
	    	return false;
	    if(getReadings() != config.getReadings())
	    	return false;
	    if(getGateToGateTimeout() != config.getGateToGateTimeout())
	    	return false;
	    if(getNextReadDelay() != config.getNextReadDelay())
	    	return false;
	    if(isInnerGateEnabled() != config.isInnerGateEnabled())
	    	return false;
	    if(getTagType() != config.getTagType())
	    	return false;
	    
	    return true;
	}
}
