// Stand-in for the anti-cheat SDK's callback type: the three calls the activity implements.
package com.wellbia.xigncode;

public class XigncodeClientSystem
{
    public interface Callback
    {
        void OnHackDetected(int code, String msg);

        void OnLog(String str);

        int SendPacket(byte[] data);
    }
}
