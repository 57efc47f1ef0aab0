/*
 * An explicit intent aimed at AlarmReceiver that carries an LstAlarm as a Java-serialized byte
 * array under INTENT_ALARM. fromByteArray reverses this and is used by AlarmReceiver and
 * AlarmAlertFullScreenService to read the alarm back. A null alarm adds no extra, and stream or
 * class errors are printed and rethrown as RuntimeException.
 */
package org.mivano.android.marsclock;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.mivano.android.marsclock.util.L;

public class IntentWithAlarm extends Intent {

    public IntentWithAlarm(Context context, LstAlarm alarm) {
        super(context, AlarmReceiver.class);
        L.log("created IntentWithAlarm with alarm=" + alarm);
        if (alarm != null) {
            putExtra(LstAndroidAlarms.INTENT_ALARM, toByteArray(alarm));
        }
    }

    public static LstAlarm fromByteArray(byte[] bytes) {
        LstAlarm result;

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            try {
                ObjectInputStream ois = new ObjectInputStream(bais);
                // The cast requires the stored object to be an LstAlarm, and a ClassCastException
                // here is not caught.
                result = (LstAlarm) ois.readObject();
                ois.close();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        } finally {
            try {
                bais.close();
            } catch (IOException e2) {
                e2.printStackTrace();
                throw new RuntimeException(e2);
            }
        }

        return result;
    }

    private byte[] toByteArray(LstAlarm alarm) {
        byte[] result;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            try {
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(alarm);
                // flush pushes the object stream's buffered bytes into baos before toByteArray
                // copies them; without it the array could be incomplete.
                oos.flush();
                result = baos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        } finally {
            try {
                baos.close();
            } catch (IOException e2) {
                e2.printStackTrace();
                throw new RuntimeException(e2);
            }
        }

        return result;
    }
}
