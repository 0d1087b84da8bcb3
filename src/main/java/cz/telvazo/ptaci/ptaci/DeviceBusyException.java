package cz.telvazo.ptaci.ptaci;

/**
 * Třída pro vyjímku při obsazeném zařízení
 *
 */
public class DeviceBusyException extends Exception
{
	private static final long serialVersionUID = -8444044859541184696L;
	
	/**
	 * Carries only a message text, like CommException.
	 */
	public DeviceBusyException(String errorMessage)
	{
	    super(errorMessage);
	}
}
