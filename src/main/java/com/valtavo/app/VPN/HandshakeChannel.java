/*
 * Picks one entry at random from the network list and turns it into a new CommonChannel stored in
 * voVpnService.abstractTunnel. An entry whose third field is 0 or 1 becomes a channel straight
 * away. Any other entry first runs a handshake over the transport its prefix names, and the
 * server's JSON reply supplies the upload and download protocol lists. All of this runs from the
 * constructor through fetch, and run and disconnect are empty. Failed attempts call fetch again
 * until fetchCount reaches 3, then clear the tunnel and notify the main screen. INDEX and
 * LAST_INDEX are static, so every instance shares them, and INDEX is also saved under
 * LAST_CONNECTION_ID.
 */
package com.valtavo.app.VPN;

import android.content.Context;
import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.ServiceConstants;
import com.valtavo.app.Utility.SessionLogUtils;
import com.valtavo.app.Utility.VPNHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeChannel extends AbstractTunnel implements Runnable {

    DatagramPacket datagramSendPacket;
    Socket handShakeSocket;
    DatagramSocket handshakeDatagramSocket;
    /**
     * response starts as "0", is passed into each handshake call and replaced by its return value;
     * an empty return makes fetch ask the service to reconnect instead of parsing.
     */
    String response = "0", pin;
    /**
     * Shared by both catch branches and never reset, so the retry budget covers the whole life of
     * this instance.
     */
    private int fetchCount = 1;
    public static String INDEX = "0", LAST_INDEX = "0";
    boolean isUDP;
    boolean isCanceled = false;
    byte[] mSharedSecret;
    ChannelConstants channelConstants = new ChannelConstants();
    boolean isEncrypted;
    boolean isConnected;
    String[] network;
    VoVpnService voVpnService;

    public HandshakeChannel(String serverAddress, byte[] sharedSecret, VoVpnService service, Context ctx, boolean isEncrypted, String[] network, String pin) {
        super(serverAddress, 0, sharedSecret, service, ctx);

        this.isEncrypted = isEncrypted;
        this.network = network;

        this.voVpnService = service;
        this.mSharedSecret = sharedSecret;
        this.pin = pin;

        // isCanceled is always false at this point, so the constructor always runs fetch.
        if (!isCanceled) {
            fetch();
        }

    }

    public void fetch() {

        channelConstants = new ChannelConstants();

        String uploadProtocols[] = {};
        String downloadProtocols[] = {};
        JSONObject activeProtocolPorts = new JSONObject();

        // LAST_INDEX keeps its previous static value ("0" at first) when no id has been stored
        // yet.
        String  lastConnectionId =PrefUtil.getStringPreference(voVpnService.getApplicationContext(), Constants.LAST_CONNECTION_ID);
        if(lastConnectionId!=null)LAST_INDEX=lastConnectionId;

        // With an empty network array, connection stays "" and none of the prefix branches below
        // match.
        String connection="";
        if(network.length > 0){
            int randIndex=VPNHelper.generateRandom(0,network.length-1);
            connection=network[randIndex];
        }

        JSONObject sessionDetails=new JSONObject();
        try
        {
            sessionDetails.put("Connection",connection);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        // For example, "sl:443:1" gives ["sl","443","1"]; fields after the prefix are read by
        // index, and a non-numeric port or flag throws NumberFormatException into the generic
        // catch, which retries.
        String connectionFields[] = connection.split(":");

        try
        {
            SessionLogUtils.insertSessionDetails(sessionDetails,voVpnService,false);
        }catch (Exception ex){}

        try {

            String handshakeRequest = ServiceConstants.HANDSHAKE_FETCH_REQUEST;
            // A third field of 0 or 1 skips the handshake and connects directly
            if(connectionFields.length>2 && Integer.parseInt(connectionFields[2])<=1) {
                // With "sl:443:1" the flag is 1, so both lists become ["ssl:443"] and the ports
                // object becomes {"ssl":"443"}; with "sl:443:0" the download list stays empty and
                // the channel gets a download count of 0.
                boolean sharedConnection = (Integer.parseInt(connectionFields[2]) != 0);
                if (connection.startsWith("sl")) {
                    uploadProtocols = new String[]{"ssl:" + connection.split(":")[1]};
                    downloadProtocols = sharedConnection ? new String[]{"ssl:" + connection.split(":")[1]} : downloadProtocols;

                    activeProtocolPorts.put("ssl", connection.split(":")[1]);

                } else if (connection.startsWith("tp") || connection.startsWith("ht") ) {
                    uploadProtocols = new String[]{"http:" + connection.split(":")[1]};
                    downloadProtocols = sharedConnection ? new String[]{"http:" + connection.split(":")[1]} : downloadProtocols;

                    activeProtocolPorts.put("http", connection.split(":")[1]);

                } else if ((connection.startsWith("up") || connection.startsWith("ds"))) {
                    uploadProtocols = new String[]{"udp:" + connection.split(":")[1]};
                    downloadProtocols = sharedConnection ? new String[]{"udp:" + connection.split(":")[1]} : downloadProtocols;

                    activeProtocolPorts.put("udp", connection.split(":")[1]);

                } else if (connection.startsWith("sh")) {
                    // For ssh the port is recorded under the "http" key, and downloadProtocols is
                    // never filled, whatever the flag.
                    uploadProtocols = new String[]{"ssh:" + connection.split(":")[1]};
                    activeProtocolPorts.put("http", connection.split(":")[1]);

                }

                if (Constants.ENABLE_LOGGER)
                    Log.e("data", Arrays.toString(uploadProtocols)  + "\n" +  Arrays.toString(downloadProtocols));

                if (!isCanceled)
                    voVpnService.abstractTunnel = new CommonChannel(mServerAddress, vpnService, mSharedSecret, voVpnService, pin, true, true, false, uploadProtocols, downloadProtocols, uploadProtocols.length, downloadProtocols.length, activeProtocolPorts);
                return;
            }

            // On a reconnect the request gets PROTOCOL_FINAL_INDEX appended; the ssh branch below
            // sends the plain request either way.
            if (voVpnService.isReconnect)

                handshakeRequest = ServiceConstants.HANDSHAKE_FETCH_REQUEST + ServiceConstants.PROTOCOL_FINAL_INDEX;


            if (connection.startsWith("sl")) {

                handShakeSocket = channelConstants.getSSLSocket(InetAddress.getByName(mServerAddress), Integer.parseInt(connection.split(":")[1]));
                // A 5000 ms read timeout; a SocketTimeoutException that reaches fetch goes to the
                // first catch, which has its own retry rule.
                handShakeSocket.setSoTimeout(5000);
                response = channelConstants.handshakeTcp(this, handShakeSocket, response, false, pin, handshakeRequest, "");

            }
            else if (connection.startsWith("tp") || connection.startsWith("ht")) {

                handShakeSocket = channelConstants.getTCPSocket(InetAddress.getByName(mServerAddress), Integer.parseInt(connection.split(":")[1]));
                handShakeSocket.setSoTimeout(5000);
                response = channelConstants.handshakeHttp(this, handShakeSocket, false, response, false, handshakeRequest, "");

            }
            else if (connection.startsWith("up") || connection.startsWith("ds")){

                isUDP=true;

                // The UDP handshake runs only when the stored UDP details have "used" equal to
                // "1"; otherwise a channel with one upload protocol, no download protocols and an
                // empty ports object is built directly.
                if (new DBHelper(vpnService).getUdpDetails().get("used").equals("1")) {

                    InetSocketAddress datagramServerAddr = new InetSocketAddress(mServerAddress, Integer.parseInt(connection.split(":")[1]));

                    response = channelConstants.handshakeUDP(this, datagramServerAddr, response, false, pin, handshakeRequest);
                }else{

                    if(Constants.ENABLE_LOGGER)Log.e("udp port",connection.split(":")[1]);
                    uploadProtocols = new String[]{"udp:" + connection.split(":")[1]};
                    if (!isCanceled)voVpnService.abstractTunnel = new CommonChannel(mServerAddress, vpnService, mSharedSecret, voVpnService, pin, true, true, false, uploadProtocols, downloadProtocols, 1, 0, activeProtocolPorts);
                    return;
                }

            }else if(connection.startsWith("sh")){

                int localPort = 9090;

                    // Binding port 0 lets the OS choose a free port, and try-with-resources
                    // releases it so the SSH forward can take it; 9090 is used only if the bind
                    // fails.
                    try (ServerSocket serverSocket = new ServerSocket(0)) {
                        localPort = serverSocket.getLocalPort();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    SSHTunnel.init("codec", vpnService.reverseAndTruncate(mServerAddress) + "g729.class", mServerAddress, 22, vpnService);
                    SSHTunnel.portForward(mServerAddress, Integer.parseInt(connection.split(":")[1]), localPort, vpnService);

                    handShakeSocket = channelConstants.getTCPSocket(InetAddress.getByName("127.0.0.1"), localPort);
                    handShakeSocket.setSoTimeout(5000);
                    response = channelConstants.handshakeHttp(this, handShakeSocket, false, response, isEncrypted, ServiceConstants.HANDSHAKE_FETCH_REQUEST, "");

            }
            isConnected = false;

            // An empty reply skips parsing; any other reply, including the initial "0" when no
            // branch ran, goes to splitResponse.
            if (response.equals("")) {
                voVpnService.reconnect();
                return;
            }
            splitResponse(response);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts increment before the check: the first timeout gives 2 and refetches, and
            // the second gives 3 and stops, so timeouts alone allow two attempts.
            fetchCount++;

            JSONObject obj = new JSONObject();
            try {
                obj.put("Exception",e.getMessage());

                if(fetchCount<3)
                    obj.put("action","refetch");
                else
                    obj.put("action","Disconnect");
            }catch (JSONException jex){
                jex.printStackTrace();
            }

            try
            {
                SessionLogUtils.insertSessionDetails(obj,vpnService,true);
            }catch (Exception ex){}

            if(fetchCount<3)
                fetch();
            else{
                voVpnService.abstractTunnel=null;
                vpnService.clearNotify();
                vpnService.sendMessageToMain("Failed to connect VPN server, Try again", Constants.CONNECTION_TIMED_OUT, mServerAddress);
            }
        }catch (Exception  e) {
            e.printStackTrace();

            JSONObject obj = new JSONObject();
            try {
                obj.put("Exception",e.getMessage());
                obj.put("action","DisConnect");
            }catch (JSONException jex){
                jex.printStackTrace();
            }
            try
            {
                SessionLogUtils.insertSessionDetails(obj,vpnService,true);
            }catch (Exception ex){}

            // Here the check comes before the increment: with no timeouts, the counts 1 and 2
            // refetch and the third failure stops, so three attempts in all.
            if(fetchCount<3){
                fetchCount++;
                fetch();
            }else {
                // Clearing abstractTunnel leaves the service without a tunnel before the failure
                // message goes to the main screen.
                voVpnService.abstractTunnel = null;
                vpnService.clearNotify();
                vpnService.sendMessageToMain("Failed to connect VPN server, Try again", Constants.CONNECTION_REFUSED, mServerAddress);
            }
        }
    }

    /**
     * Expects {"pm":{...},"p":{"up":[...],"dp":[...],"id":...}}; a missing key throws
     * JSONException up to fetch's generic catch, and a reply that fails the validity check sets no
     * tunnel at all.
     */
    private void splitResponse(String response) throws Exception {
        String uploadProtocols[];
        String downloadProtocols[];

        if (VPNHelper.isJSONValid(response)) {

            JSONObject json = new JSONObject(response);

            JSONObject pmObj = json.getJSONObject("pm");
            JSONObject pObj = json.getJSONObject("p");

            JSONArray uploadList = pObj.getJSONArray("up");
            JSONArray downloadList = pObj.getJSONArray("dp");

            // The server-assigned id is stored both in the shared static INDEX and in preferences,
            // where the next fetch reads it back into LAST_INDEX.
            INDEX = pObj.getString("id");

            PrefUtil.setStringPreference(voVpnService.getApplicationContext(), Constants.LAST_CONNECTION_ID,INDEX);

            uploadProtocols = convertToStringArray(uploadList);
            downloadProtocols = convertToStringArray(downloadList);

            JSONObject obj = new JSONObject();
            try {
                obj.put("Upload",Arrays.toString(uploadProtocols));
                obj.put("Download",Arrays.toString(downloadProtocols));
            }catch (JSONException jex){
                jex.printStackTrace();
            }
            try
            {
                SessionLogUtils.insertSessionDetails(obj,vpnService,false);
            }catch (Exception ex){}

            if (Constants.ENABLE_LOGGER)Log.e("data", Arrays.toString(uploadProtocols)+"\n"+ Arrays.toString(downloadProtocols)+" ----"+downloadProtocols.length);

            // The "pm" object serves as the ports map here, in place of the activeProtocolPorts
            // object built in fetch for direct connections.
            if (!isCanceled)voVpnService.abstractTunnel = new CommonChannel(mServerAddress, vpnService, mSharedSecret, voVpnService, pin, true, true, false, uploadProtocols, downloadProtocols, uploadProtocols.length, downloadProtocols.length, pmObj);
        }
    }

    // Entries look like "proto[,scN][,pcM]": scN repeats the entry N times, pcM appends M
    private String[] convertToStringArray(JSONArray jsonArray) {
        // Example: ["ssl:443,sc2,pc3","http:80,pc1","udp:53"] gives
        // ["ssl:443,3","ssl:443,3","http:80,1","udp:53"]. A "pc" suffix is only read in the third
        // field when a "sc" field comes second.
        String repeated[];
        String result[];
        // Results are collected in ten fixed slots; an entry that would write past them throws
        // inside the try and is dropped, and later entries continue.
        String buffer[]=new String[10];
        int len, i = 0;
        for (int j = 0; j < jsonArray.length(); j++) {
             try {
                 String val=jsonArray.getString(j);
                 String value[] =val.split(",");
                 // An entry whose second field starts with neither "sc" nor "pc" adds nothing.
                 if(value.length>1){
                     if(value[1].startsWith("sc")){
                         len =Integer.parseInt(value[1].replace("sc", ""));
                         repeated =new String[len];
                         for (int k = 0 ; k < repeated.length; k++) {

                             repeated[k] = value[0];
                         }

                         if(value.length>2&&value[2].startsWith("pc")){
                             for (int k = 0; k < len; k++) {
                                 repeated[k] = value[0]+","+value[2].replace("pc","");
                             }
                         }

                         Log.e("valds","len - >"+i+" src pos - >"+i+" pos - >"+len+" val ->"+Arrays.toString(repeated));
                         // System.arraycopy checks bounds before copying, so an overflowing repeat
                         // adds no partial entries to buffer.
                         System.arraycopy(repeated, 0, buffer, i, len);
                         i=i+len;
                     }else if(value[1].startsWith("pc")){
                             buffer[i]=value[0]+","+value[1].replace("pc","");
                             i++;
                     }

                 }else {
                     buffer[i]=value[0];
                     i++;
                 }
             }catch (Exception jex){
                 jex.printStackTrace();
             }
        }
        // Trims the result to the i slots that were filled.
        result = Arrays.copyOf(buffer, i);
        return result;
    }

    @Override
    public void disconnect(String msg) throws Exception {

    }

    @Override
    public void run() {

    }

    /**
     * Only the abstractTunnel assignments check this flag, so it stops a new channel from being
     * installed but does not close sockets or stop retries.
     */
    public void cancel(){
        isCanceled=true;
    }

}
