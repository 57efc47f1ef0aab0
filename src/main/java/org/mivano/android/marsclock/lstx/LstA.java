/*
 * Mission with a fixed epoch, one-based sols and the MER head image.
 */
package org.mivano.android.marsclock.lstx;

public class LstA extends Lst {
    public LstA() {
        super(1073136974000L, 0xff88ccff, 'A', "Spirit Rover", false, new MerRoverHead());
    }
}
