/*
 * Outcomes of SoundPlayer.setDataSource: success, one caught exception kind, or any other failure.
 */
package com.telsator.sound;

public enum SetDataResult {
    SUCCESS, ILLEGAL_STATE, IOEX, WTF
}
