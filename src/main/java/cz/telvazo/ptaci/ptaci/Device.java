/*
 * Drives a box over an FTDI USB serial link. The constructor sets up the line; each request is a
 * Packet of 0xF0 and a command byte written by send, and readData decodes the framed reply into
 * unsigned byte values. Config, clock, sensor register, version and EEPROM log access all rest on
 * this send-then-readData pair. Each reply must be read before the next request, or it is taken
 * for the next answer. Replies pass through the static tmpRawData, and the detected chunk size is
 * cached in the static bufferSize, so every Device shares both.
 */
package cz.telvazo.ptaci.ptaci;

import android.os.Message;

import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Základní třída pro komunikaci, obsluhu a funkce USB zařízení
 *
 */
public class Device
{
	/**
	 * Size in bytes of an EEPROM block, 0x10000 = 65536; ReadEE never lets one request span two
	 * blocks.
	 */
	public static int EEReadBlock = 0x10000;
	public static int EEWriteBlock = 128;
	
	String serialNumber;
	String bootVersion;
	String firmwareVersion;

	public String valueText = "<NaN>";
	public String wakeupText = "<not set>";
	public String timeText = "<not set>";

	/**
	 * Instruction byte and payload length from the header of the frame readData decoded last.
	 */
	public byte lastInstruction;
	public short lastLength;
	/**
	 * Filled from the first eight values of the version reply by loadConfig and loadVersion.
	 */
	public short biosH, biosL, hw, appH, appL, aplikace, varianta, stav;
	
	private final int BAUDRATE = 230400;
	private final byte DATABITS  = 8;
	private final byte STOPBITS  = 1;
	private final byte PARITY	 = 2;
	private final short FLOWCONTROL = 0;
	private final byte XON		 = 0x11;
	private final byte XOFF		 = 0x13;

	private FT_Device device = null;

	byte[] writeBuffer;
	byte[] readBuffer;
	char[] readBufferToChar;
	byte[] readDataBuffer;
	/**
	 * Written by the reader thread in readData and returned to its caller; every Device shares it.
	 */
	static short[] tmpRawData;
	
	Device(FT_Device device)
	{
		this.device = device;
		writeBuffer = new byte[64];
		readBuffer = new byte[64];
		readBufferToChar = new char[64];
		readDataBuffer = new byte[64];

		// The port is configured here, so a Device can send as soon as it is built.
		init();
	}
	
	// inicializace nastavení pro komunikaci
	void init()
	{
		// Clears bit mode before setting the baud rate and the data, stop and parity settings.
		device.setBitMode((byte) 0, (byte) 0);
		device.setBaudRate(BAUDRATE);
		device.setDataCharacteristics(DATABITS, STOPBITS, PARITY);

	}
	
	public void close()
	{
		if (device != null && device.isOpen())
			device.close();
	}
	
	private static final String HEXES = "0123456789ABCDEF";
	/**
	 * Each value becomes two hex digits and a space, taken from its low 8 bits, so 0xA5 gives "A5
	 * "; higher bits are ignored.
	 */
	static String getHex(short[] raw) {
	    final StringBuilder hex = new StringBuilder(2 * raw.length);
	    for (final short b : raw) {
	      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(" ");
	    }
	    return hex.toString();
	  }
	static String getHex(byte[] raw) {
	    final StringBuilder hex = new StringBuilder(2 * raw.length);
	    for (final byte b : raw) {
	      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(" ");
	    }
	    return hex.toString();
	}
	
	/**
	 * Odesílá data po usb na zařízení
	 * @param data	paket
	 */
	public void send(byte[] data, int dataLength) throws CommException
	{
		// dataLength bytes are written, so dataLength must be at least data.length; send(Packet)
		// passes exactly the packet's length.
		if (device == null || device.isOpen() == false || data == null || data.length > dataLength)
			throw new CommException("Writing failed");
		device.write(data, dataLength);
		try
		{
			Thread.sleep(50); // krátká prodleva před dalším požadavkem
		}
		catch (InterruptedException e){}
	}
	
	public void send(Packet p) throws CommException
	{
		byte[] b = p.toByteArray();
		send(b, b.length);
	}

	public short[] readData() throws CommException
	{
		return readData(1000);
	}
	
	static boolean exc = false;
	
	/**
	 * A thread reads single bytes, each waiting up to timeout milliseconds, and the caller joins
	 * it, so the call blocks until the thread ends. Bytes before 0xC5 are skipped; after it come
	 * the instruction, one ignored byte, the payload length and the payload, so C5 41 00 02 10 20
	 * yields [0x10, 0x20]. The loop ends when a read returns 0 bytes or when a byte arrives after
	 * the payload is full, and that byte is dropped. A zero length gives an empty array once a
	 * read times out.
	 */
	public short[] readData(final int timeout) throws CommException
	{
		exc = false;
		tmpRawData = null;
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					int read;
					int part = 0;
					boolean msgTimeout = false;
					while(!msgTimeout)
					{
						byte readBuff[] = new byte[1];
						read = device.read(readBuff, 1, timeout);
						
						if (read == 0)
							msgTimeout = true;
						else
						{
							switch(part)
							{
								case 0:
									// čeká na úvodní bajt 0xC5
									if(readBuff[0] == (byte)0xC5)
										part = 1; // = instruction
									break;
								case 1:
									part = 2; lastInstruction = readBuff[0];
									break;
								case 2:
									part = 3; // bajt se zahazuje
									break;
								case 3:
									part = 4; lastLength = (short)(readBuff[0] & 0xff);
									tmpRawData = new short[readBuff[0] & 0xff];
									break;
								default:
									// part counts the four header bytes, so payload byte n arrives
									// at part n + 4, and the payload is full when part reaches
									// length + 4.
									if(part > 4 && part == tmpRawData.length + 4)
										msgTimeout = true;
									else if(tmpRawData.length > 0)
									{
										tmpRawData[part-4] = (short)(readBuff[0] & 0xff);
										part++;
									}
									break;
							}
						}
					}
				}
				catch(NullPointerException e)
				{
					e.printStackTrace();
					exc = true;
				}
			}
		};
	
		thread.start();

		try
		{
			thread.join();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
        
        // exc is set only when the reader thread caught a NullPointerException.
        if(exc)
        	throw new CommException("Writing failed");
        if(tmpRawData == null)
        	throw new CommException("Reading failed");
		
		// tmpRawData is static, so every caller receives the same array until the next readData
		// replaces it. It is cleared first, so a request without a reply fails.
		return tmpRawData;
	}

	/**
	 * uloží nove nastaveni do box
	 * @param cfg
	 */
	public void writeConfig(Config cfg) throws CommException
	{
		Packet p = new Packet((byte) 0xF0, (byte) 0x42);
		// The letter's offset from 'A' goes above a 10-bit number, so "B012" gives 1*1024 + 12 =
		// 1036, which loadConfig reverses; the serial must be set and valid, or charAt or parseInt
		// throws.
		p.Add2((cfg.getSerialNumber().charAt(0) - 'A') * 1024 + Integer.parseInt(cfg.getSerialNumber().substring(1))); // VAL cislo zarizeni
		p.Add2(Calendar.getInstance().get(Calendar.YEAR)); // VAL baserok

		// Field order matches the offsets loadConfig reads: base year 0x02, rate 0x04, LED 0x05,
		// interrupt 0x06, thresholds 0x07 and 0x09, delays 0x0B, 0x0D and 0x0F, inner gate 0x11,
		// btwake 0x12 and tag type 0x16.
		p.Add( cfg.getMeasurementRate()); // VAL mereniPeriod
		p.Add( cfg.getLedCurrent());
		p.Add( cfg.getInterrupt()); // Povolené interrupty
		
		// The thresholds are the only big-endian fields, matching get2BE in loadConfig.
		p.Add2BE( cfg.getThresholdLower());
		p.Add2BE( cfg.getThresholdUpper());
		
		p.Add2( cfg.getTagToGateDelay());
		p.Add2( cfg.getGateToGateTimeout());
		p.Add2( cfg.getNextReadDelay());
		
		p.Add( cfg.isInnerGateEnabled() ? 1 : 0);
		
		p.Add4(cfg.getBtwake());
		p.Add( cfg.getTagType());
		send(p);
		readData();

		// The box clock is set right after the config. The box answers each packet, and both
		// replies are read, so that neither is taken for the next request's answer.
		p = new Packet((byte) 0xF0, (byte) 0x07);
		final Calendar calendar = Calendar.getInstance();
		p.Add(calendar.get(Calendar.SECOND));
		p.Add(calendar.get(Calendar.MINUTE));
		p.Add(calendar.get(Calendar.HOUR_OF_DAY));
		p.Add(calendar.get(Calendar.DAY_OF_WEEK) - 1);
		p.Add(calendar.get(Calendar.DAY_OF_MONTH));
		p.Add(calendar.get(Calendar.MONTH) + 1);
		p.Add(calendar.get(Calendar.YEAR) - 2000);
		send(p);
		readData();
	}

	public Config loadConfig() throws CommException
	{
		Packet p = new Packet((byte) 0xF0, (byte) 0x41);
		send(p);
		short[] buffer = readData();
		Config config = new Config();
		try
		{
			// The bits above the low ten pick the letter, and the low ten bits give the number, so
			// 1036 gives 'B' and 12, formatted as "B012"; a serial that setSerialNumber rejects
			// becomes a CommException.
			int tmp_serial_no = get2(buffer, 0x00);
			char c = (char) ('A' + (tmp_serial_no >> 10));
			tmp_serial_no = tmp_serial_no & 0x3FF;
			config.setSerialNumber(String.format("%c%03d", c, tmp_serial_no));
		}
		catch(Exception e)
		{
			throw new CommException(e.getMessage());
		}

		// Only the low 3 bits of the rate and the low 6 bits of the LED current are kept, and
		// setLedCurrent then caps the current at 20.
		config.setMeasurementRate(get(buffer, 0x04) & 0x7);
		config.setLedCurrent(get(buffer, 0x05) & 0x3f);
		config.setThresholdLower(get2BE(buffer, 0x07));
		config.setThresholdUpper(get2BE(buffer, 0x09));
		config.setTagToGateDelay(get2(buffer, 0x0B));
		config.setGateToGateTimeout(get2(buffer, 0x0D));
		config.setNextReadDelay(get2(buffer, 0x0F));
		config.setInnerGateEnabled(get(buffer, 0x11) == 0 ? false : true);
		config.setTagType(get(buffer, 0x16));
		
		config.setBaseYear(get2(buffer, 0x02));
		config.setInterrupt(get(buffer, 0x06));
		config.setBtwake(get4(buffer, 0x12));
		// Log start and end are 3-byte addresses, so the reply must hold at least 0x36 values.
		config.setAddr(get3(buffer, 0x30));
		config.setProt(get3(buffer, 0x33));

		// readings is bits 5 to 7 of the interrupt byte, so 0x60 gives 3.
		config.setReadings((config.getInterrupt() >> 5) & 0x7);

		// The same version request as loadVersion, filling the same fields; its reply needs at
		// least eight values.
		p = new Packet((byte) 0xF0, (byte) 0x11);
		send(p);
		buffer = readData();
		biosH = buffer[0];
		biosL = buffer[1];
		hw = buffer[2];
		appH = buffer[3];
		appL = buffer[4];
		aplikace = buffer[5];
		varianta = buffer[6];
		stav = buffer[7];
		
		return config;
	}

	public short[] readVCNL(int adr, int reg, int length) throws CommException
	{
		Packet p = new Packet((byte) 0xF0, (byte) 0x43);
		p.Add2(adr | 4);
		p.Add2(reg | 0x80);
		p.Add(length);
		send(p);
		return readData();
	}

	public void writeVCNL(int adr, int reg, byte[] data) throws CommException
	{
		Packet p = new Packet((byte) 0xF0, (byte) 0x44);
		p.Add2(adr | 4);
		p.Add2(reg | 0x80);
		for (byte b : data)
			p.Add(b);
		send(p);
	}

	public int readProximity(int adr) throws CommException
	{
		short[] rsp = readVCNL(adr, 0x07, 2);
		// The two reply values are combined high byte first, so [0x01, 0x2C] gives 300.
		return rsp[1] + rsp[0] * 0x100;
	}
	
	/**
	 * Reads the whole log from addr to prot in one ReadEE call that shows progress on dialog, then
	 * parses it into 8-byte records; with includeAll false, only records whose isPruchod is true
	 * are kept. An empty log or a cancelled read returns an empty list without touching the
	 * dialog. Otherwise dialog must be non-null: it gets message 8 and is dismissed, and the main
	 * activity gets message 5.
	 */
	public List<LogItem> CteniProtokolu(Config config, LoadingDialogFragment dialog, boolean includeAll) throws CommException
	{
		int addr = config.getAddr();
		int prot = config.getProt();
		
		List<LogItem> items = new ArrayList<LogItem>();
		if (addr == prot)
		{
			return items;
		}
		
		// read EEPROM record
        short[] eepromBuffer = ReadEE(config.getAddr(), prot - addr, dialog);
        
		if(eepromBuffer == null)
		{
			// čtení bylo zrušeno
			return items;
		}
		
		Message msg = dialog.myUIHandler.obtainMessage(8);
		dialog.myUIHandler.sendMessage(msg);
			
		int i;
		for(i = addr; i < prot; i += 8)
		{
			LogItem item = new LogItem();
			item.parse(eepromBuffer, i - addr, config.getBaseYear(), addr);
			if(!includeAll)
			{
				if(item.isPruchod())
					items.add(item);
			}
			else
				items.add(item);
		}

		dialog.getDialog().dismiss();
		
		msg = MainActivity.getMainActivity().myUIHandler.obtainMessage(5);
		MainActivity.getMainActivity().myUIHandler.sendMessage(msg);
		
		return items;
	}
	
	/**
	 * First calls CteniProtokoluLast and discards its result. Then it scans backward one record
	 * per ReadEE call through the pass or protID 13 records of the newest one's calendar day and
	 * returns the earliest of them, stopping at the first such record from another day. Returns
	 * null when none match.
	 */
	public LogItem CteniProtokoluFirstToday(Config config) throws CommException
	{
		// Read last DATETIME
		CteniProtokoluLast(config);
		int addr = config.getAddr();
		int prot = config.getProt();
		LogItem firstBaseLog = null;
		
		for(int i = prot - 8; i >= addr; i -= 8)
		{
			LogItem item = new LogItem();
			short[] eepromBuffer = ReadEE(i, 8, null);
			if(eepromBuffer == null)
				return null;
			
			item.parse(eepromBuffer, 0, config.getBaseYear(), 0);
			if(item.isPruchod() || item.getProtID() == 13)
			{
					if(firstBaseLog == null)
						firstBaseLog = item;
					
					if(item.getDateTime().get(Calendar.YEAR) != firstBaseLog.getDateTime().get(Calendar.YEAR) || item.getDateTime().get(Calendar.DAY_OF_YEAR) != firstBaseLog.getDateTime().get(Calendar.DAY_OF_YEAR))
					{
						return firstBaseLog;
					}
					// firstBaseLog moves to every match, so each day check compares against the
					// next later match.
					firstBaseLog = item;
			}
		}
	
		return firstBaseLog;
	}
	
	public LogItem CteniProtokoluLast(Config config) throws CommException
	{
		int addr = config.getAddr();
		int prot = config.getProt();
		
		// Reads one 8-byte record per request, newest first, so the first pass or protID 13 record
		// found is the latest one; returns null when none is found.
		for(int i = prot - 8; i >= addr; i -= 8)
		{
			LogItem item = new LogItem();
			short[] eepromBuffer = ReadEE(i, 8, null);
			if(eepromBuffer == null)
				return null;
			
			item.parse(eepromBuffer, 0, config.getBaseYear(), 0);
			
			if(item.isPruchod() || item.getProtID() == 13)
			{
				return item;
			}
		}
	
		return null;
	}

	/**
	 * Static, so a size detected once is reused by every Device for the life of the process; -1
	 * means not yet detected, and a zero-length reply is not cached.
	 */
	static int bufferSize = -1;
	public int DetectBufferSize() throws CommException
	{
		if(bufferSize > 0)
			return bufferSize;
		// Asks for 0xFF values from address 0; the length of the reply becomes the largest chunk
		// ReadEE requests.
		Packet p = new Packet((byte) 0xF0, (byte) 0x02);
		p.Add2(0x0000);
		p.Add((byte)0xFF);
		send(p);
		short[] buffer = readData();
		bufferSize = buffer.length;
		return bufferSize;
	}
	
	public short[] ReadEE(int addr, int length, LoadingDialogFragment dialog) throws CommException
	{
		int maxBufferSize = DetectBufferSize();
		short[] eepromBuffer = new short[length];
		int i = 0;
		
		// Each request asks for the smaller of what remains and the buffer size, cut at the next
		// EEPROM block boundary, and the position then moves by the length actually returned. For
		// example, j = 0xFFF0 with 0x40 left is cut to 0x10000 - 0xFFF0 = 0x10 bytes.
		for(int j = addr; j < addr + length;)
		{
			int len = (addr + length) - j;
			if(len > maxBufferSize)
				len = maxBufferSize;
			
			// čtení nesmí přesáhnout hranici bloku EEPROM
			int rec_break = EEReadBlock;
			if(j / rec_break != (j + (len - 1)) / rec_break)
				len = (1 + (j / rec_break)) * rec_break - j;
			
			Packet p = new Packet((byte) 0xF0, (byte) 0x1C);
			p.Add3(j);
			p.Add(len);
			send(p);
			short[] recordBuffer = readData();
			System.arraycopy(recordBuffer, 0, eepromBuffer, i, recordBuffer.length);
			j += recordBuffer.length;
			i += recordBuffer.length;
			
			if (dialog != null)
			{
				// Cancellation is checked only when a dialog is given, and only after a chunk has
				// arrived; progress is sent as records done over total, so 64 of 256 bytes gives 8
				// of 32.
				if (LoadingDialogFragment.isCancelled())
					return null;
				Message msg = dialog.myUIHandler.obtainMessage(7);
				msg.arg1 = i / 8;
				msg.arg2 = length / 8;
				dialog.myUIHandler.sendMessage(msg);
			}
		}
		
		return eepromBuffer;
	}

	public void erase() throws CommException
	{
		// Sends the erase command without reading any reply.
		send(new Packet((byte) 0xF0, (byte) 0x40));
	}

	public String loadVersion() throws CommException
	{
		Packet p = new Packet((byte) 0xF0, (byte) 0x11);
		send(p);
		short[] buffer = readData();
		biosH = buffer[0];
		biosL = buffer[1];
		hw = buffer[2];
		appH = buffer[3];
		appL = buffer[4];
		aplikace = buffer[5];
		varianta = buffer[6];
		stav = buffer[7];
		return String.format("BIOS=%d.%02d-%d|%d=%d.%02d|Varianta=%d|Stav=%d", biosH, biosL, hw, appH, appL, aplikace, varianta, stav);
	}

	public Calendar readTime() throws CommException
	{
		send(new Packet((byte) 0xF0, (byte) 0x0E));
		short[] buffer = readData();
		Calendar c = Calendar.getInstance();
		// Reply values are second, minute, hour, day of week, day, month and year since 2000, as
		// writeTime sends them; the day of week at index 3 is not used, and milliseconds keep the
		// current time's value.
		c.set(buffer[6] + 2000, buffer[5] - 1, buffer[4], buffer[2], buffer[1], buffer[0]);
		return c;
	}

	public void writeTime(Calendar calendar) throws CommException
	{
		Packet p = new Packet((byte) 0xF0, (byte) 0x07);
		p.Add(calendar.get(Calendar.SECOND));
		p.Add(calendar.get(Calendar.MINUTE));
		p.Add(calendar.get(Calendar.HOUR_OF_DAY));
		// Day of week is sent as 0 for Sunday to 6 for Saturday, month as 1 to 12, and year minus
		// 2000.
		p.Add(calendar.get(Calendar.DAY_OF_WEEK) - 1);
		p.Add(calendar.get(Calendar.DAY_OF_MONTH));
		p.Add(calendar.get(Calendar.MONTH) + 1);
		p.Add(calendar.get(Calendar.YEAR) - 2000);
		send(p);
		readData();
	}

	public int get(short[] buf, int offset)
	{
		return buf[offset] & 0xFF;
	}

	public int get2(short[] buf, int offset)
	{
		// Low byte first, so [0x0C, 0x04] gives 1036; values are taken to be 0 to 255, as readData
		// stores them.
		return buf[offset] + 0x100 * buf[offset + 1];
	}

	public int get2BE(short[] buf, int offset)
	{
		// High byte first, the reverse of get2.
		return buf[offset + 1] + 0x100 * buf[offset];
	}

	public int get3(short[] buf, int offset)
	{
		return buf[offset] + 0x100 * buf[offset + 1] + 0x10000 * buf[offset + 2];
	}

	public long get4(short[] buf, int offset)
	{
		// long arithmetic keeps a top byte of 0x80 or more from overflowing int.
		return buf[offset] + 0x100L * buf[offset + 1] + 0x10000L * buf[offset + 2] + 0x1000000L * buf[offset + 3];
	}
	
	public boolean isOpen()
	{
		if(device != null)
			return device.isOpen();
		return false;
	}
	
	public boolean isSmarterBox() throws CommException
	{
		// Returns true without contacting the box.
		return true;
	}
}
