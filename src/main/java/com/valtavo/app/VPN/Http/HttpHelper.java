/*
 * Performs one HTTP-styled handshake over an open socket. It sends a GET- or POST-shaped header
 * from VPNHelper, appending the encrypted pin for "rs" requests. It then reads the reply in small
 * chunks until the header terminator shows up, unpacks the length-prefixed body after it, and
 * turns that body into a connection id or tunnel configuration. The id is kept in the id field
 * between calls, and a UDP port and host parsed from the reply go into the one-element udpPort and
 * udpIps arrays. Requests and responses are also written to the session log, and any failure there
 * is ignored.
 */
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

public class HttpHelper {

    /**
     * Last connection id. handshakeHttp returns it for every request type except "fr", and leaves
     * it unchanged when the reply is not parsed or is 10 bytes or shorter.
     */
    private String id = "0";
    public boolean isSecondHandshake = false;
    /**
     * One-element holders filled by separateIp. Callers read index 0 after a first handshake whose
     * reply carried an "up=" part.
     */
    public String[] udpPort = new String[1];
    public String[] udpIps = new String[1];

    /**
     * Returns the body text for "fr" requests and the id field otherwise. The prefix of the
     * rewritten requestType picks the behaviour: "rs" appends the encrypted pin and "fr" returns
     * the raw reply. isSecondHandshake is reset here and is set again only for a nonzero
     * controlChannel that gets a reply body longer than 10 bytes.
     */
    public String handshakeHttp(AbstractTunnel abstractTunnel, Socket socket, boolean isEncrypted, String controlChannel, boolean isDual, String requestType, String pin) throws Exception {
        isSecondHandshake = false;
        ByteBuffer buffer = ByteBuffer.allocate(5000);
        // Every "x" in requestType is replaced by the current network name, so the prefix checks
        // below see the rewritten value.
        requestType = requestType.replace("x", new ChannelConstants().getNetwork(abstractTunnel.vpnService));
        byte[] request;
        // A random draw picks between a GET-shaped and a POST-shaped header. Both get the same
        // arguments plus another random value drawn with bounds 1 and 3.
        if (VPNHelper.generateRandom(1, 2) == 1) {
            request = VPNHelper.getHttpHeader(abstractTunnel, controlChannel, new String(abstractTunnel.secret), VPNHelper.generateRandom(1, 3), requestType, isDual, pin);
        } else {
            request = VPNHelper.postHttpHeader(abstractTunnel, controlChannel, new String(abstractTunnel.secret), VPNHelper.generateRandom(1, 3), requestType, isDual, pin);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requestType", requestType);
            jsonObject.put("connectionId", controlChannel);
            // NUL bytes are stripped so the logged text holds only the readable request.
            jsonObject.put("requestMsg", new String(request).replace("\0", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Logging failures are swallowed so the handshake goes on even when the session log
            // cannot be written.
            SessionLogUtils.insertSessionDetails(jsonObject, abstractTunnel.vpnService, false);
        } catch (Exception e) {
        }

        // When isEncrypted is false the plain header is sent, but the pin body is still encrypted.
        byte[] sentHeader = request;

        if (isEncrypted)
            sentHeader = AbstractTunnel.encrypt(request, request.length);

        byte[] body = pin.getBytes();

        // The pin is always encrypted on its own, whatever isEncrypted says, even when it is not
        // sent.
        byte[] encryptedPin = AbstractTunnel.encrypt(body, body.length);

        int exactLength = sentHeader.length;

        buffer.put(sentHeader);
        // The encrypted pin is only appended for "rs" requests, so exactLength has to grow by the
        // same amount.
        if (requestType.startsWith("rs")) {
            buffer.put(encryptedPin);
            exactLength = exactLength + encryptedPin.length;
        }
        buffer.flip();
        // Only exactLength bytes are written. That keeps the zero tail of the 5000-byte buffer off
        // the wire.
        socket.getOutputStream().write(Arrays.copyOf(buffer.array(), exactLength));
        buffer.clear();
        socket.getOutputStream().flush();

        boolean gotEntireHttp = false;
        byte[] chunkData = new byte[50];
        String header = "";
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Blocks for exactly 50 bytes, so a reply shorter than that ends in EOFException.
        in.readFully(chunkData);
        if (isEncrypted) {
            chunkData = AbstractTunnel.decrypt(chunkData, chunkData.length);
        }
        header = header + new String(chunkData, 0, chunkData.length);
        /*The response is only parsed once the header terminator shows up in a later chunk*/
        if (!header.contains("\r\n\r\n")) {
            // If the first 50 bytes already contain the terminator, this loop is skipped, no body
            // is parsed and the current id is returned.
            while (!gotEntireHttp) {
                // Each chunk holds the bytes of one read, up to 50, after the last three bytes of
                // the chunk before, so a terminator split between two reads is still found.
                byte[] readData = new byte[50];
                // read may return fewer than 50 bytes, and only readLen of them are used below.
                int readLen = in.read(readData);
                if (readLen < 0) {
                    throw new EOFException("The HTTP header was cut short");
                }
                if (isEncrypted) {
                    readData = AbstractTunnel.decrypt(readData, readLen);
                }
                // copyOfRange pads with zeros past the old end, giving 3 + readLen bytes. For
                // example, a 50-byte chunk and a 20-byte read give 23 bytes: the old bytes 47 to
                // 49 followed by the 20 new ones.
                chunkData = Arrays.copyOfRange(chunkData, chunkData.length - 3, chunkData.length + readLen);
                System.arraycopy(readData, 0, chunkData, 3, readLen);
                String chunk = new String(chunkData, 0, chunkData.length);
                if (chunk.contains("\r\n\r\n")) {
                    // Only the part before the first terminator counts as the header. The bytes
                    // that follow are re-read below from the same chunk.
                    String httpHeader = chunk.substring(0, chunk.indexOf("\r\n\r\n"));
                    header = header + httpHeader;

                    // The 4-byte frame prefix is read whole when the header ends too near the
                    // end of the chunk to hold it.
                    int missing = httpHeader.length() + 8 - chunkData.length;
                    // missing counts the header plus four terminator bytes and four prefix bytes
                    // beyond the chunk's end. For example, a 47-char header in a 53-byte chunk
                    // gives 47 + 8 - 53 = 2 bytes still to read.
                    if (missing > 0) {
                        byte[] prefix = new byte[missing];
                        in.readFully(prefix);
                        if (isEncrypted) {
                            prefix = AbstractTunnel.decrypt(prefix, missing);
                        }
                        chunkData = Arrays.copyOf(chunkData, chunkData.length + missing);
                        System.arraycopy(prefix, 0, chunkData, chunkData.length - missing, missing);
                    }

                    if (Constants.ENABLE_LOGGER) {
                        Log.i("HTTP Header", "->" + header);
                        Log.i("data", Arrays.toString(chunkData));
                    }
                    try {
                        jsonObject.put("requestType", requestType);
                        jsonObject.put("responseMsg", header.replace("\0", ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        SessionLogUtils.insertSessionDetails(jsonObject, abstractTunnel.vpnService, false);
                    } catch (Exception e) {
                    }

                    /*Skip the header and its terminator*/
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(chunkData));
                    // The result is discarded. This read only advances past httpHeader.length() +
                    // 4 bytes, so the stream then sits at the frame prefix.
                    dataInputStream.read(new byte[httpHeader.length() + 4], 0, httpHeader.length() + 4);

                    /*4-byte frame prefix, the last two bytes carry the body length*/
                    byte[] lengthPrefix = new byte[4];
                    dataInputStream.readFully(lengthPrefix, 0, 4);
                    // On a plain stream the frame is still encrypted on its own, so the prefix is
                    // decrypted here. On an encrypted stream it was already decrypted along with
                    // its chunk.
                    if (!isEncrypted)
                        lengthPrefix = AbstractTunnel.decrypt(lengthPrefix, lengthPrefix.length);

                    if (Constants.ENABLE_LOGGER) {
                        Log.i("Handshake Http header", Arrays.toString(lengthPrefix));
                    }

                    // The body length is big-endian in bytes 2 and 3. For example, lengthPrefix
                    // {x, x, 0x01, 0x2C} gives 300.
                    int dataLen = (((lengthPrefix[2] & 0xff) << 8) | ((lengthPrefix[3]) & 0xff));
                    body = new byte[dataLen];

                    // data is how many body bytes are already in the chunk after the header,
                    // terminator and prefix. For example, a 53-byte chunk with a 20-char header
                    // leaves 53 - 28 = 25.
                    int data = chunkData.length - (httpHeader.length() + lengthPrefix.length + 4);

                    // A zero length with extra bytes left over means a second frame follows. That
                    // frame is consumed, from the chunk and then the stream, so it does not linger
                    // unread.
                    if (dataLen == 0 && data > 3) {
                        // bufferedLength is what remains in the chunk once the second frame's
                        // 4-byte prefix is taken out.
                        int bufferedLength = data - 4;
                        byte[] secondFrame = new byte[bufferedLength];
                        byte[] secondPrefix = new byte[4];
                        dataInputStream.read(secondPrefix, 0, secondPrefix.length);
                        if (!isEncrypted)
                            secondPrefix = AbstractTunnel.decrypt(secondPrefix, secondPrefix.length);
                        int secondLength = (((secondPrefix[2] & 0xff) << 8) | ((secondPrefix[3]) & 0xff));
                        // A second frame that fits in the chunk is read from the chunk alone. A
                        // longer one takes the buffered part and then reads the shortfall whole
                        // from the socket.
                        if (secondLength <= bufferedLength) {
                            dataInputStream.read(secondFrame, 0, secondFrame.length);
                        } else if (secondLength > bufferedLength) {
                            int remainingData = secondLength - bufferedLength;
                            byte[] remainingFrame = new byte[remainingData];
                            dataInputStream.read(secondFrame, 0, bufferedLength);

                            in.readFully(remainingFrame, 0, remainingFrame.length);
                            byte[] joinedFrame = new byte[secondLength];
                            System.arraycopy(secondFrame, 0, joinedFrame, 0, secondFrame.length);
                            System.arraycopy(remainingFrame, 0, joinedFrame, secondFrame.length, remainingFrame.length);
                        }
                    }

                    if (dataLen != 0) {
                        // When the chunk holds more than the body, exactly dataLen bytes are
                        // taken. Otherwise all data buffered bytes are taken and the rest comes
                        // from the socket below; equal counts take that second branch, which reads
                        // the same amount.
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
                                if (isEncrypted) {
                                    byte[] rest = AbstractTunnel.decrypt(Arrays.copyOfRange(body, data, dataLen), dataLen - data);
                                    System.arraycopy(rest, 0, body, data, rest.length);
                                }
                            }
                        }

                        // Same rule as for the prefix: a plain stream carries an individually
                        // encrypted body.
                        if (!isEncrypted) {
                            body = AbstractTunnel.decrypt(body, body.length);
                        }
                    }

                    if (Constants.ENABLE_LOGGER) {
                        Log.d("Http Msg Response", new String(body));
                    }

                    // For "fr" requests the body itself is the result, and the id field is not
                    // touched. For other requests, a body of 10 bytes or fewer, including an empty
                    // one, leaves the id and isSecondHandshake as they are.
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

                        // A control channel of 0 marks a first handshake, whose reply configures
                        // the tunnel. Any other number simply becomes the id and flags a second
                        // handshake. A non-numeric value throws NumberFormatException here.
                        if (Integer.parseInt(controlChannel) == 0) {

                            // The first body byte is skipped and the rest is read as ASCII, then
                            // trimmed of surrounding spaces, NULs and other control characters.
                            String reply = new String(body, 1, body.length - 1, StandardCharsets.US_ASCII).trim();
                            try {
                                jsonObject.put("requestType", requestType);
                                jsonObject.put("responseMsg", reply);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                SessionLogUtils.insertSessionDetails(jsonObject, abstractTunnel.vpnService, false);
                            } catch (Exception e) {
                            }

                            // The reply must contain "#": the part before it is the tunnel
                            // configuration and the part after it carries the id. Without it,
                            // split[1] throws ArrayIndexOutOfBoundsException.
                            String[] split = reply.split("#");

                            this.id = splitResponse(split[1]);
                            if (Constants.ENABLE_LOGGER) {
                                Log.i("Handshake Response", "-------" + reply);
                            }
                            abstractTunnel.configure(split[0]);
                        } else {
                            this.id = controlChannel;
                            isSecondHandshake = true;
                        }
                    }
                    // The loop ends after the first terminator is found, whichever branch ran.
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
     * Only the text before the first NUL is used. With a comma, the part before it loses "id=" and
     * is returned, and the part after it loses "up=" and goes to separateIp; for example
     * "id=7,up=5000-host" returns "7" and stores port "5000" and host "host". Without a comma, the
     * whole text minus "id=" is returned.
     */
    public String splitResponse(String response) {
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
     * Splits on "-" into port, then host, and stores each at index 0. The return value is always
     * null, and text with no "-" throws ArrayIndexOutOfBoundsException.
     */
    public String[] separateIp(String str) {
        String port = str.split("-")[0];
        String ip = str.split("-")[1];
        udpIps[0] = ip;
        udpPort[0] = port;
        return null;
    }


}
