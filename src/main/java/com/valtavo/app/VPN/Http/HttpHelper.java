package com.valtavo.app.VPN.Http;

import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.Utility.SessionLogUtils;
import com.valtavo.app.Utility.VPNHelper;
import com.valtavo.app.VPN.AbstractTunnel;
import com.valtavo.app.VPN.ChannelConstants;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the HTTP-framed handshake on an open tunnel socket and records the assigned channel id,
 * along with the UDP endpoint when one is returned.
 */
public class HttpHelper {

    private String id = "0";
    public boolean isSecondHandshake = false;
    public String[] udpPort = new String[1];
    public String[] udpIps = new String[1];

    /**
     * Returns the channel id. The result is "fr"-prefixed responses come back as the raw body, and
     * without a usable reply it is the previous id, which starts as "0".
     */
    public String handshakeHttp(AbstractTunnel abstractTunnel, Socket socket, boolean isEncry, String controlChannel, boolean isDual, String requestType, String mPin) throws Exception {
        // Reset on every call, so the flag only reflects the most recent handshake.
        isSecondHandshake = false;
        ByteBuffer buffer;
        buffer = ByteBuffer.allocate(5000);
        // Every "x" in requestType is replaced, not only the first one. The substituted value is
        // what gets logged and what the "rs"/"fr" prefix checks see.
        requestType = requestType.replace("x", new ChannelConstants().getNetwork(abstractTunnel.vpnService));
        byte[] postrequest;
        // Picks a GET-style or a POST-style header with equal odds for each handshake.
        if (VPNHelper.generateRandom(1, 2) == 1) {
            postrequest = VPNHelper.getHttpHeader(abstractTunnel, controlChannel, new String(abstractTunnel.secret), VPNHelper.generateRandom(1, 3), requestType, isDual, mPin);
        } else {
            postrequest = VPNHelper.postHttpHeader(abstractTunnel, controlChannel, new String(abstractTunnel.secret), VPNHelper.generateRandom(1, 3), requestType, isDual, mPin);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requestType", requestType);
            jsonObject.put("connectionId", controlChannel);
            jsonObject.put("requestMsg", new String(postrequest).replace("\0", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            SessionLogUtils.insertSessionDetails(jsonObject, abstractTunnel.vpnService, false);
        } catch (Exception e) {
        }

        // When isEncry is false the plain header is sent, but the pin body is still encrypted.
        byte[] encry_httphead = postrequest;

        if (isEncry)
            encry_httphead = AbstractTunnel.encrypt(postrequest, postrequest.length);

        byte[] body = mPin.getBytes();

        byte[] encry = AbstractTunnel.encrypt(body, body.length);

        int exactlen = encry_httphead.length;

        buffer.put(encry_httphead);
        // The encrypted pin is only appended for "rs" requests, so exactlen has to grow by the
        // same amount.
        if (requestType.startsWith("rs")) {
            buffer.put(encry);
            exactlen = exactlen + encry.length;
        }
        buffer.flip();
        // Only exactlen bytes are written. That keeps the zero tail of the 5000-byte buffer off
        // the wire.
        socket.getOutputStream().write(Arrays.copyOf(buffer.array(), exactlen));
        buffer.clear();
        socket.getOutputStream().flush();

        boolean gotEntireHttp = false;
        byte[] tempreadeddata = new byte[50];
        String headr = "";
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Blocks until exactly 50 bytes arrive, or throws EOFException if the stream ends first.
        in.readFully(tempreadeddata);
        if (isEncry) {
            tempreadeddata = AbstractTunnel.decrypt(tempreadeddata, tempreadeddata.length);
        }
        // When this first 50-byte chunk already holds the header terminator, parsing is skipped
        // entirely and the stored id is returned.
        headr = headr + new String(tempreadeddata, 0, tempreadeddata.length);
        /*The response is only parsed once the header terminator shows up in a later chunk*/
        if (!headr.contains("\r\n\r\n")) {
            while (!gotEntireHttp) {
                // Each chunk holds the bytes of one read, up to 50, after the last three bytes of
                // the chunk before, so a terminator split between two reads is still found.
                byte[] readData = new byte[50];
                int readLen = in.read(readData);
                if (readLen < 0) {
                    throw new EOFException("The HTTP header was cut short");
                }
                if (isEncry) {
                    readData = AbstractTunnel.decrypt(readData, readLen);
                }
                tempreadeddata = Arrays.copyOfRange(tempreadeddata, tempreadeddata.length - 3, tempreadeddata.length + readLen);
                System.arraycopy(readData, 0, tempreadeddata, 3, readLen);
                String chunk = new String(tempreadeddata, 0, tempreadeddata.length);
                if (chunk.contains("\r\n\r\n")) {
                    // Only the part before the first terminator counts as the header. The bytes
                    // that follow are re-read below from the same chunk.
                    String httpHeader = chunk.substring(0, chunk.indexOf("\r\n\r\n"));
                    headr = headr + httpHeader;

                    // The 4-byte frame prefix is read whole when the header ends too near the
                    // end of the chunk to hold it.
                    int missing = httpHeader.length() + 8 - tempreadeddata.length;
                    if (missing > 0) {
                        byte[] prefix = new byte[missing];
                        in.readFully(prefix);
                        if (isEncry) {
                            prefix = AbstractTunnel.decrypt(prefix, missing);
                        }
                        tempreadeddata = Arrays.copyOf(tempreadeddata, tempreadeddata.length + missing);
                        System.arraycopy(prefix, 0, tempreadeddata, tempreadeddata.length - missing, missing);
                    }

                    if (Constants.ENABLE_LOGGER) {
                        Log.i("HTTP Header", "->" + headr);
                        Log.i("data", Arrays.toString(tempreadeddata));
                    }
                    try {
                        jsonObject.put("requestType", requestType);
                        jsonObject.put("responseMsg", headr.replace("\0", ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        SessionLogUtils.insertSessionDetails(jsonObject, abstractTunnel.vpnService, false);
                    } catch (Exception e) {
                    }

                    /*Skip the header and its terminator*/
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(tempreadeddata));
                    // The skip length uses the header's character count. This lines up with bytes
                    // only while the header is single-byte text.
                    dataInputStream.read(new byte[httpHeader.length() + 4], 0, httpHeader.length() + 4);

                    /*4-byte frame prefix, the last two bytes carry the body length*/
                    byte[] len_byt = new byte[4];
                    dataInputStream.readFully(len_byt, 0, 4);
                    // The frame prefix is decrypted only when the stream as a whole was not
                    // decrypted, so the same bytes are never decrypted twice.
                    if (!isEncry)
                        len_byt = AbstractTunnel.decrypt(len_byt, len_byt.length);

                    if (Constants.ENABLE_LOGGER) {
                        Log.i("Handshake Http header", Arrays.toString(len_byt));
                    }

                    // The body length is big-endian in bytes 2 and 3. For example, len_byt {x, x,
                    // 0x01, 0x2C} gives 300.
                    int dataLen = (((len_byt[2] & 0xff) << 8) | ((len_byt[3]) & 0xff));
                    body = new byte[dataLen];

                    // This is the count of body bytes already present in the chunk. For example, a
                    // 30-char header in a 50-byte chunk leaves 50 - (30 + 4 + 4) = 12.
                    int data = tempreadeddata.length - (httpHeader.length() + len_byt.length + 4);

                    // A zero length with extra bytes left over means a second frame follows. That
                    // frame is consumed, from the chunk and then the stream, so it does not linger
                    // unread.
                    if (dataLen == 0 && data > 3) {
                        int readlen = data - 4;
                        byte[] voicedata = new byte[readlen];
                        byte[] len_byte = new byte[4];
                        dataInputStream.read(len_byte, 0, len_byte.length);
                        if (!isEncry)
                            len_byte = AbstractTunnel.decrypt(len_byte, len_byte.length);
                        int len2 = (((len_byte[2] & 0xff) << 8) | ((len_byte[3]) & 0xff));
                        if (len2 <= readlen) {
                            dataInputStream.read(voicedata, 0, voicedata.length);
                        } else if (len2 > readlen) {
                            int remainingData = len2 - readlen;
                            byte[] remainingVoice = new byte[remainingData];
                            dataInputStream.read(voicedata, 0, readlen);

                            in.readFully(remainingVoice, 0, remainingVoice.length);
                            byte[] jointVoice = new byte[len2];
                            System.arraycopy(voicedata, 0, jointVoice, 0, voicedata.length);
                            System.arraycopy(remainingVoice, 0, jointVoice, voicedata.length, remainingVoice.length);
                        }
                    }

                    if (dataLen != 0) {
                        // Takes at most the bytes already buffered. Whatever is still missing is
                        // read from the socket below.
                        if (data - dataLen > 0) {
                            dataInputStream.read(body, 0, dataLen);
                        } else {
                            dataInputStream.read(body, 0, data);
                        }
                        if (dataLen != 0) {
                            if (dataLen > data) {
                                // Blocks until the rest of the body arrives. Here dataLen > data,
                                // so the offset and count stay inside body. On an encrypted stream
                                // this rest is decrypted here, as the chunk above was.
                                in.readFully(body, data, (dataLen - data));
                                if (isEncry) {
                                    byte[] rest = AbstractTunnel.decrypt(Arrays.copyOfRange(body, data, dataLen), dataLen - data);
                                    System.arraycopy(rest, 0, body, data, rest.length);
                                }
                            }
                        }

                        if (!isEncry) {
                            body = AbstractTunnel.decrypt(body, body.length);
                        }
                    }

                    if (Constants.ENABLE_LOGGER) {
                        Log.d("Http Msg Response", new String(body));
                    }

                    if (requestType.startsWith("fr")) {
                        try {
                            jsonObject.put("requestType", requestType);
                            jsonObject.put("responseMsg", new String(body));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            SessionLogUtils.insertSessionDetails(jsonObject, abstractTunnel.vpnService, false);
                        } catch (Exception e) {
                        }

                        return new String(body);
                    } else if (body.length > 10) {

                        // Throws NumberFormatException when controlChannel is not numeric. Channel
                        // "0" means a new channel is being requested.
                        if (Integer.parseInt(controlChannel) == 0) {

                            // The first body byte is skipped. The text is expected to look like
                            // "<config>#id=..."; without a "#", split[1] throws.
                            String channelid = new String(body, 1, body.length - 1, StandardCharsets.US_ASCII).trim();
                            try {
                                jsonObject.put("requestType", requestType);
                                jsonObject.put("responseMsg", channelid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                SessionLogUtils.insertSessionDetails(jsonObject, abstractTunnel.vpnService, false);
                            } catch (Exception e) {
                            }

                            String[] split = channelid.split("#");

                            // Only the text before the first NUL is parsed.
                            this.id = splitresponse(split[1]);
                            if (Constants.ENABLE_LOGGER) {
                                Log.i("Handshake Response", "-------" + channelid);
                            }
                            abstractTunnel.configure(split[0]);
                        } else {
                            this.id = controlChannel;
                            isSecondHandshake = true;
                        }
                    }
                    gotEntireHttp = true;
                }
            }
        }
        if (Constants.ENABLE_LOGGER) {
            Log.i("Handshake Http", "Tunnel done");
        }
        return this.id;
    }

    /**
     * Accepts "id=N" or "id=N,up=P-H" and returns N. In the second form it also stores P as the
     * UDP port and H as the UDP address.
     */
    public String splitresponse(String response) {
        String[] responses = response.split("\0");

        String id = "id=";
        String channelId = "";
        if (responses[0].split(",").length > 1) {
            channelId = responses[0].split(",")[0].replace(id, "");

            String ips = responses[0].split(",")[1].replace("up=", "");
            separateIp(ips);
        } else {
            channelId = responses[0].replace(id, "");
        }
        return channelId;
    }

    /**
     * Expects "port-ip" and throws when there is no "-". The return value is always null; the
     * results go into the one-element arrays.
     */
    public String[] separateIp(String str) {
        String str1 = str.split("-")[0];
        String str2 = str.split("-")[1];
        udpIps[0] = str2;
        udpPort[0] = str1;
        return null;
    }


}
