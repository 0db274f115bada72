package com.valralia.api.snmp;

import com.valralia.api.ApiLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The SnmpSession class provides the api between the user and Snmp methods.
 * 
 */

public class SnmpSession  {

    /**
     * The default community string used in the snmp queries.
     *
     */

    private String community = "public";

    /**
     * The default number of retries for a query.
     *
     */

    private int retries = 2;

    /**
     * The timeout we use in the snmp socket, in ms.
     *
     */

    private int timeout = 4000;

    /**
     * The agent address object used in the snmp query
     *
     */

    private InetAddress agentAddress;

    /**
     * The agent address in dotted form before it is converted to InetAddress
     *
     */

     private String ipAddress;

    /**
     * The default port number to communicate with the agent on.
     *
     */

    private int remotePort = SnmpConstants.SNMP_PORT;

    /**
     * The socket used to talk to the agent.
     *
     */

    private DatagramSocket socket;


    /**
     * Constructs a new SnmpSession without accepting any parameters.
     *
     */

    public SnmpSession() {
	// Repeats the field defaults so both constructors start from the same values.
	community = "public";
	retries = 2;
	timeout = 4000;
	remotePort = SnmpConstants.SNMP_PORT;
    }


    /**
     * Constructs a new SnmpSession accepting a community string, the
     * number of retries, and a timeout value. The remotePort variable is
     * set to be the default port number used by the snmp package.
     *
     * @param community the community string used by SnmpSession queries
     * @param retries the number of retries on a given SnmpSession query
     * @param timeout the timeout value for SnmpSession queries in ms
     */

    public SnmpSession(String community, int retries, int timeout) {
	// No checks are made. A null community turns off the reply check in handlePDU, and retries of
	// 0 still makes one attempt.
	this.community = community;
	this.retries = retries;
	this.timeout = timeout;
	remotePort = SnmpConstants.SNMP_PORT;
    }


    /**
     * The setTimeOut method is used to set the timeout value for 
     * SnmpSession queries.
     *
     * @param timeout timeout value in ms
     */

    public void setTimeOut(int timeout) {
	// Only sessionOpen reads this value when it creates the socket, so a change applies from the
	// next query.
	this.timeout = timeout;
    }


    /**
     * The setRetries method is used to set the number of retries 
     * that an SnmpSession query will attempt when the agent does
     * not answer in time.
     *
     * @param retries number of retries on a given SnmpSession query
     */

    public void setRetries(int retries) {
	// Each request is sent at most retries+1 times; see transaction.
	this.retries = retries;
    }


    /**
     * The setRemotePort method is used to set the port number of the
     * agent that SnmpSession queries are sent to.
     *
     * @param remotePort the agent's port number
     */

    public void setRemotePort(int remotePort) {
	this.remotePort = remotePort;
    }


    /**
     * The setCommunity method is used to set the community string that is
     * used in all SnmpSession queries.
     *
     * @param community community string used by SnmpSession queries
     */

    public void setCommunity(String community) {
	// Setting null turns off the community check on replies.
	this.community = community;
    }


    /**
     * The set method is used to set the value(s) of a group of SnmpOIDs.
     *
     * @param ipAddress the address of the machine we are sending the
     *  query to
     * @param oids the String array of oids we are setting the values of
     * @param values the SnmpVar array of values that we are setting
     * @return Object []
     *
     */

    public Object[] set(String ipAddress, String[] oids, SnmpVar[] values) {
	// Returns null for empty input, an unresolvable host or a socket failure. Otherwise there is
	// one slot per oid, holding the bound value, an SnmpErrors object, or null when the reply had
	// no bindings. values must have at least as many entries as oids.
	if (oids.length == 0) {
	    return null;
	} 

	if (values.length == 0) {
	    return null;
	}

	// Kept in the field because sessionOpen takes no argument and resolves this address.
	this.ipAddress = ipAddress;

	/*
	 * initialize the socket
	 */

	if (!sessionOpen()) {
	    return null;
	}

	Object[] objects = new Object[oids.length];
		
	// Each oid goes in its own request with a new id from the shared counter, so transaction can
	// tell its reply from a late one.
	for (int x = 0; x < oids.length; x++) {
	    /*
	     * build a set request & add the oid
	     */

	    SnmpPDU outPdu = new SnmpPDU(SnmpConstants.SET_REQ_MSG, 
		SnmpConstants.ReqID++, community);	

	    outPdu.addVarBind(new SnmpOID(oids[x]), values[x]);
	    SnmpPDU resp = null;

	    // A failure on one oid is stored in that oid's slot and the loop moves on. transaction
	    // never returns null.
	    try {
		resp = transaction(outPdu);
	    } catch (SnmpException e) {
		objects[x] = e.getError();
		continue;
	    }
	   		
	    // An agent error status fills the slot with an SnmpErrors built from that status.
	    if (resp.getErrorStatus() != 0) {
		objects[x] = new SnmpErrors(SnmpErrors.SNMP_ERROR, 
		    resp.getErrorStatus());
	    } else {
		if (resp.getVarBinds() != null) {
		    objects[x] = resp.getVarBinds().firstElement();
		}
	    }
	}

	// Each query method opens its own socket through sessionOpen and closes it before it returns.
	socket.close();
	return (objects.length == 0) ? null : objects;

    }
 

    /**
     * The get method is used to get the value(s) of a group of SnmpOIDs.
     *
     * @param ipAddress the address of the machine we are sending the
     *  query to
     *
     * @param oids the array we are querying the values of
     *
     * @param single true to send one query per oid, false to group
     *  all oids into one request.
     *  
     * @return Object []
     *
     */

    public Object[] get(String ipAddress, String[] oids, boolean single) {
	// Returns null on empty oids, an unresolvable host or a socket failure.
	if (oids.length == 0) {
	    return null;
	}
		
	this.ipAddress = ipAddress;
	/*
	 * initialize the socket
	 */

	if (!sessionOpen()) {
	    return null;  
	}

	// Both helpers close the socket before they return.
	if (single) {			
	    return singleOids(oids);
	} else {
	    return groupOids(oids);
	}
    }

    /**
     * The sessionOpen method is used to open a socket session.
     *
     * @return boolean
     *
     */

    public boolean sessionOpen() {
	/*
	 * initialize the socket
	 */
	try {
	    // Resolves the host last stored by set, get or getNext. Every call opens a new socket and
	    // replaces the field.
	    agentAddress = InetAddress.getByName(ipAddress);
	} catch (UnknownHostException e) { 
	    return false;
	}
		
	try {
	    socket = new DatagramSocket();
	    // Each receive waits at most timeout ms before transaction counts another attempt.
	    socket.setSoTimeout(timeout);
	} catch (SocketException e) { 
	    return false;
	}
	return true;
    }


    /**
     * The singleOids method is used to get the value(s) of a group of SnmpOIDs
     * one query at a time.
     *
     * @param oids the array we are querying the values of
     *
     * @return Object []
     *
     */

    private Object[] singleOids(String[] oids) {
	// Results keep the order of oids. A slot stays null if the reply carried no bindings.
	Object[] objects = new Object[oids.length];
		
	for (int x = 0;x < oids.length;x++) {
	    /*
	     * build a get request & add the oid
	     */

	    SnmpPDU requestPDU = new SnmpPDU(SnmpConstants.GET_REQ_MSG,
		SnmpConstants.ReqID++, community);
	    requestPDU.addVarBind(new SnmpOID(oids[x]), new SnmpNull());
	    SnmpPDU resp = null;
	    /*
	     * send the request
	     */

	    try {
		resp = transaction(requestPDU);
	    } catch (SnmpException e) {
		objects[x] = e.getError();
		continue;
	    }
	    
	    if (resp != null) {
		if (resp.getErrorStatus() != 0) {
		    objects[x] = new SnmpErrors(SnmpErrors.SNMP_ERROR, 
			resp.getErrorStatus());
		} else {
		    if (resp.getVarBinds() != null) {
			objects[x] = resp.getVarBinds().firstElement();
		    }
		}
	    } // if resp != null
	} // for 0 to number oids 

	socket.close();
	return (objects.length == 0) ? null : objects;
   }
    

    /**
     * The groupOids method is used to get the value(s) of a group of SnmpOIDs
     * sending the whole array as one query.
     *
     * @param oids the array we are querying the values of
     *
     * @return Object []
     *
     */

    private Object[] groupOids(String[] oids) {
	// Slots are filled in reply order, not matched by name. Slots the reply leaves unfilled stay
	// null.
	Object[] objects = new Object[oids.length]; 

	/*
	 * build a get request & add all of our oids
	 */
	int row = 0;

	SnmpPDU requestPDU = new SnmpPDU(SnmpConstants.GET_REQ_MSG,
	    SnmpConstants.ReqID++, community);

	for (int x = 0; x < oids.length; x++) {
	    requestPDU.addVarBind(new SnmpOID(oids[x]), new SnmpNull());
	}

	SnmpPDU resp = null;

	try {
	    resp = transaction(requestPDU);
	} catch (SnmpException e) {
	    // On failure the result has one element, the error, whatever the number of oids, so it
	    // cannot be indexed by oid.
	    socket.close();
	    Object obj[] = new Object[1];
	    obj[0] = e.getError();
	    return obj;
	}

	socket.close();
	if (resp == null) {
	    return objects;
	} 

	if (resp.getVarBinds() == null) {
	    return objects;
	} else {		
	    for (Enumeration elements = resp.getVarBinds().elements(); 
			elements.hasMoreElements(); ) {	
		objects[row++] = elements.nextElement();
	    }	
	}
	return objects;
    }

     
    /**
     * The getNext method is usually used in a Table Walk.  There should 
     * only be one oid passed into this method, although an array is passed 
     * through for compatibility. This method returns a Vector of rows. Each
     * row (element) is an Object array representing a row that corresponds to
     * some instance in the MIB tree. Even though a row might only have
     * one element, they are stored as Object arrays for compatibility.   
     * The passed array is updated with the names of the last row read.
     *
     * @param ipAddress the address of the device
     *
     * @param oids an array of oids that we will query
     *
     * @return Vector
     *
     */

    public Vector getNext(String ipAddress, String[] oids) {
	/*
	 * the object this method returns
	 */

	Vector treeChunk = new Vector();

	// oidChunk is the caller's array, not a copy. Each row's names overwrite oids, so the array
	// ends up holding the last row read.
	String[] oidChunk = oids;
	// The walk's boundary is the first oid as passed in.
	String domain = oids[0];

	this.ipAddress = ipAddress;

	/*
	 * initialize the socket
	 */

	if (!sessionOpen()) {
	    return null;  
	}
	    
	while (true) {
	    SnmpPDU inPdu = null;
	    SnmpPDU outPdu = new SnmpPDU(SnmpConstants.GETNEXT_REQ_MSG,
					 SnmpConstants.ReqID++, community);
	    /*
	     * an oid must not start with a dot
	     */

	    for (int d = 0; d < oidChunk.length; d++) {
		// Returns null without sending a request when any oid starts with a dot.
		if (oids[d].indexOf(".") == 0) {
		    return null;
		}
		outPdu.addVarBind(new SnmpOID(oidChunk[d]), new SnmpNull());
	    }

	    try {
		inPdu = transaction(outPdu);
	    } catch (SnmpException e) {
		// An error ends the walk. The rows collected so far are returned with the error object
		// appended.
		treeChunk.addElement(e.getError());
		socket.close();
		return treeChunk;
	    }

	    if (inPdu == null) {
		return null;
	    }
		
	    if (inPdu.getVarBinds() == null) {
		return null;
	    }

	    // Only the first binding's name decides whether the walk goes on.
	    String newOid = ((SnmpVarBind) inPdu.getVarBinds().
			     firstElement()).getName();

	    /*
	     * Stop when the agent returns the oid we asked for or when the
	     * walk has left the requested branch of the tree.
	     */

	    if (oidChunk[0].equals(newOid) || !newOid.startsWith(domain + ".")) {
		break;
	    }

	    // A row has one slot per requested oid, and the reply is expected to carry the same number
	    // of bindings.
	    Object[] objs = new Object[oidChunk.length];
	    int val = 0;
	    for (Enumeration elements = inPdu.getVarBinds().elements(); 
		    elements.hasMoreElements(); ) {	
		objs[val] = elements.nextElement();

		// The returned names become the next GETNEXT request, which is how the walk moves forward.
		oidChunk[val] = ((SnmpVarBind)objs[val]).getName();
		val++;
	    }
	    treeChunk.addElement(objs);
	}

	socket.close();
	return treeChunk;
    }

    /**
     * The transaction method is used to send out the request(s) to the
     * requested hosts. 
     * 
     * @param pdu the SnmpPDU object we will send the transaction with
     *
     * @return SnmpPDU
     *
     * @throws SnmpException
     */

    private SnmpPDU transaction(SnmpPDU pdu) throws SnmpException {

	byte[] send;

	// An encoding failure is reported before anything is sent.
	if ((send = pdu.encode()) == null) { 
	    throw new SnmpException(SnmpErrors.ENCODE_ERROR, 0);
	}

	DatagramPacket outPacket = new DatagramPacket(send, 
	    send.length, agentAddress, remotePort);
	int j = 0;
	// The socket cuts any reply longer than 4000 bytes to the buffer size.
	byte[] receive = new byte[4000];

	DatagramPacket inPacket = new DatagramPacket(receive, 
	    receive.length);

	SnmpPDU response = null;

	// Up to retries+1 sends. With the defaults of 2 retries and 4000 ms, that is 3 attempts and
	// about 12 s before TIME_OUT.
	while (response == null && j <= retries) {
	    try {
		socket.send(outPacket);
		// receive shrinks the packet length to the last datagram, so the length is reset before
		// each wait.
		inPacket.setLength(receive.length);
		socket.receive(inPacket);
	    } catch (InterruptedIOException e) {
		// A receive timeout counts as one attempt and the request is sent again.
		j++;
		continue;
	    } catch (IOException e) {
		// Any other I/O error ends the transaction at once, with no retry.
		throw new SnmpException(SnmpErrors.GENERIC, 0);
	    }
	    // A reply with a different community or request id also uses up an attempt and causes a
	    // resend.
	    response = handlePDU(inPacket);
	    if (response != null && response.getRequestID() != pdu.getRequestID()) {
		response = null;	// a late reply to an earlier request
	    }
	    if (response == null) {
		j++;
	    }
	}

	if (response == null) {
	    throw new SnmpException(SnmpErrors.TIME_OUT, 0);
	}

	return response;
    }
   

    /**
     * The handlePDU method is used to convert the response packet
     * received into an SnmpPDU. The method then returns the SnmpPDU
     * Object, or null if its community does not match ours.
     *
     * @param inPacket a datagram packet.
     *
     * @return SnmpPDU
     *
     * @throws SnmpException
     */

    private SnmpPDU handlePDU(DatagramPacket inPacket)
				   throws SnmpException {
	SnmpPDU response = new SnmpPDU();
	// Decodes from the start of the receive buffer; the packet length is not passed.
	response.decode(inPacket.getData());
	// With a null community every decoded reply is accepted.
	if (community != null) {
	    if (!authenticate(response, community)) {
		ApiLog.log.println("Authentication failure: " +
				   "Our Community: ");	 
		return null;
	    }	 
	}
	return response;
    }


    /** 
     * The authenticate method will compare the community name in
     * the first parameter with the community string in 
     * second parameter, and return a corresponding boolean value.
     * 
     * @param response an Snmp PDU response to an Snmp PDU query.
     *
     * @param community the community matching the SnmpPdu name we are
     *  authorizing against
     *
     * @return boolean
     *
     */
    
    public boolean authenticate(SnmpPDU response, String community) {
	// Throws if community is null, which is why handlePDU checks for null first.
	return (community.equals(response.getCommunity()));
    }


    /* debugging stuff */

    /**
     * The hexDump method is used for debugging purposes...It dumps
     * the bytes in an Snmp PDU's byte array so that they may be compared with 
     * those that are sent/received through a packet trace, or other network 
     * analysis software.
     *
     * @param b a byte array
     *
     * @param size the size of the byte array b
     */

    private void hexDump(byte[] b, int size) {
	int d;
	for (int e = 0; e < size; e++) {
	    // Masks the sign so each byte prints as 00 to ff, with a line break after every 26 bytes.
	    d = b[e] & 255;
	    if (d > 15) {
		ApiLog.log.print(Integer.toHexString(d));
	    } else {
		ApiLog.log.print("0" + Integer.toHexString(d));
	    }
	    if (((e + 1) % 26) == 0) {
		ApiLog.log.println();
	    } else {
		ApiLog.log.print(" ");
	    }
        } 
        ApiLog.log.println();
    }
}
