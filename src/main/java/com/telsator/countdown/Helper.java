/*
 * Declares an empty final class that has no members.
 */
package com.telsator.countdown;

public final class Helper
{
}
