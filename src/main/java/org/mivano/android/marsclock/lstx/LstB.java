/*
 * Mission with a fixed epoch, one-based sols and the MER head image.
 */
package org.mivano.android.marsclock.lstx;

public class LstB extends Lst {
    public LstB() {
        super(1074956938000L, 0xff80ff80, 'B', "Opportunity Rover", false, new MerRoverHead());
    }
}
