/*
 * Declares an empty public class with no fields or methods.
 */
package cz.telvazo.ptaci.ptaci;

public class DevInfo
{
}
