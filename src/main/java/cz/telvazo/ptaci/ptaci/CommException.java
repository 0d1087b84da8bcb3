package cz.telvazo.ptaci.ptaci;

/**
 * Třída pro vyjímku při komunikaci
 *
 */
public class CommException extends Exception
{
	private static final long serialVersionUID = -3956480967216527078L;
	
	/**
	 * Carries only a message. Thrown for failed USB sends or reads and for config replies that
	 * fail to parse.
	 */
	public CommException(String errorMessage)
	{
	    super(errorMessage);
	}
}
