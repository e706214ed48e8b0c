// Stand-in for the device's DRM module, which Robolectric lacks: a shadow of MediaDrm whose
// device unique id is 32 random bytes made once, and whose release has nothing to free. Named in
// robolectric.properties.
package robolectric;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.UUID;

@Implements(MediaDrm.class)
public class ShadowMediaDrm
{
    private static byte[] deviceUniqueId;

    @Implementation
    protected void __constructor__(UUID uuid)
    {
    }

    @Implementation
    protected void release()
    {
    }

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName)
    {
        if (!MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName)) {
            throw new IllegalArgumentException(propertyName);
        }
        synchronized (ShadowMediaDrm.class) {
            if (deviceUniqueId == null) {
                deviceUniqueId = new byte[32];
                new SecureRandom().nextBytes(deviceUniqueId);
            }
        }
        return deviceUniqueId.clone();
    }
}
