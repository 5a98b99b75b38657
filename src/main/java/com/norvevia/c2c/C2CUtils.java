/*
 * Turns numeric event codes into their constant names as strings, for logs and display. The two
 * static lookups have the same shape: a switch whose cases follow no numeric order and each assign
 * one fixed name. A default then falls back to the code's decimal digits, so neither lookup
 * returns null and an unknown code is still readable.
 */
package com.norvevia.c2c;

public class C2CUtils
{
	/**
	 * Covers main-event codes 1 through 45 with one name each; 0, negatives and anything above 45
	 * take the default, so 46 returns "46". A caller can tell a known code from an unknown one by
	 * whether the result starts with "C2C_".
	 */
	public static String getMainEventConstantName(int eventCode)
	{
		// Starts as null, but every branch, including default, assigns it before the return.
		String str = null;
		switch (eventCode)
		{
		// Case order does not change the result because the labels are distinct; to add a code,
		// add a case with a new label, since a repeated label does not compile.
		case 5:
			str = "C2C_OUTGOING_STATE";
			break;
		case 6:
			str = "C2C_OUTGOING_ERROR";
			break;
		case 7:
			str = "C2C_INCOMING_STATE";
			break;
		case 8:
			str = "C2C_INCOMING_ERROR";
			break;
		case 9:
			str = "C2C_REMOTE_RSP";
			break;
		case 10:
			str = "C2C_P2P_MODE";
			break;
		case 11:
			str = "C2C_RELAY_MODE";
			break;
		case 14:
			str = "C2C_NOANSWER";
			break;
		case 16:
			str = "C2C_CALL_TERMINATED";
			break;
		case 12:
			str = "C2C_RECV_404";
			break;
		case 17:
			str = "C2C_CONNECT_TIMEOUT";
			break;
		case 13:
			str = "C2C_RECV_BUSY";
			break;
		case 18:
			str = "C2C_LAN_SCAN_TIMEOUT";
			break;
		case 19:
			str = "C2C_LAN_SCAN_ERROR";
			break;
		case 15:
			str = "C2C_PACKET_LOSS";
			break;
		case 20:
			str = "C2C_COMMAND_MESSAGE";
			break;
		case 21:
			str = "C2C_COMMAND_ERROR";
			break;
		case 22:
			str = "C2C_COMMAND_ACK";
			break;
		case 1:
			str = "C2C_REGISTERING";
			break;
		case 2:
			str = "C2C_REGISTER_AGAIN";
			break;
		case 3:
			str = "C2C_REGISTER_DONE";
			break;
		case 4:
			str = "C2C_REGISTER_FAIL";
			break;
		case 29:
			str = "C2C_SETUP_DONE";
			break;
		case 30:
			str = "C2C_SETUP_ERROR";
			break;
		case 23:
			str = "C2C_QOS_LEVEL_DOWN";
			break;
		case 24:
			str = "C2C_QOS_LEVEL_UP";
			break;
		case 26:
			str = "C2C_RELEASE_DONE";
			break;
		case 27:
			str = "C2C_RELEASE_FAIL";
			break;
		case 28:
			str = "C2C_RECV_ALERT";
			break;
		case 31:
			str = "C2C_RECV_4XX";
			break;
		case 25:
			str = "C2C_LOGOUT_BY_SVR";
			break;
		case 32:
			str = "C2C_ARDT_DONE";
			break;
		case 33:
			str = "C2C_ARDT_FAIL";
			break;
		case 34:
			str = "C2C_RELEASE_REQ";
			break;
		case 35:
			str = "C2C_ARDT_REQ";
			break;
		case 36:
			str = "C2C_REQ_CANCELED";
			break;
		case 37:
			str = "C2C_INFO_MSG";
			break;
		case 38:
			str = "C2C_INFO_ACK";
			break;
		case 39:
			str = "C2C_BYTE_MESSAGE";
			break;
		case 40:
			str = "C2C_BYTE_ERROR";
			break;
		case 41:
			str = "C2C_BYTE_ACK";
			break;
		case 42:
			str = "C2C_CONNECT_STATE";
			break;
		case 43:
			str = "C2C_CONNECT_ERROR";
			break;
		case 44:
			str = "C2C_CONNECT_P2P";
			break;
		case 45:
			str = "C2C_CONNECT_RELAY";
			break;
		default:
			str = String.valueOf(eventCode);
			break;
		}
		return str;
	}

	/**
	 * Covers codes 0 through 32 and returns for each the name of the C2CSubEvent constant with the
	 * same code, e.g. 15 gives "C2C_RELAY_FAIL"; any other value, such as 40 or -1, comes back as
	 * "40" or "-1".
	 */
	public static String getSubEventConstantName(int eventCode)
	{
		String str = null;
		switch (eventCode)
		{
		case 9:
			str = "C2C_REMOTE_UNREACHED";
			break;
		case 10:
			str = "C2C_REMOTE_NO_RESP";
			break;
		case 17:
			str = "C2C_UNAVAILABLE";
			break;
		case 16:
			str = "C2C_RELAY_NO_RESP";
			break;
		case 15:
			str = "C2C_RELAY_FAIL";
			break;
		case 13:
			str = "C2C_FORBIDDEN";
			break;
		case 3:
			str = "C2C_INVALID_ACCOUNT";
			break;
		case 7:
			str = "C2C_PROCESSING";
			break;
		case 6:
			str = "C2C_NEED_AUTH";
			break;
		case 2:
			str = "C2C_UNAUTHORIZED";
			break;
		case 0:
			str = "C2C_SUCCESS";
			break;
		case 14:
			str = "C2C_TIMEOUT";
			break;
		case 8:
			str = "C2C_REMOTE_BUSY";
			break;
		case 11:
			str = "C2C_LOCAL_BUSY";
			break;
		case 19:
			str = "C2C_INVALID_STATE";
			break;
		case 25:
			str = "C2C_OUT_OF_MEMORY";
			break;
		case 12:
			str = "C2C_MESSAGE_TOO_LARGE";
			break;
		case 28:
			str = "C2C_REDIRECT";
			break;
		case 4:
			str = "C2C_SRV_DISCONNECT";
			break;
		case 5:
			str = "C2C_SRV_NO_RESP";
			break;
		case 24:
			str = "C2C_BAD_FORMAT";
			break;
		case 1:
			str = "C2C_ERROR_OCCUR";
			break;
		case 20:
			str = "C2C_SOCKET_ERROR";
			break;
		case 21:
			str = "C2C_STARTUP_FAIL";
			break;
		case 23:
			str = "C2C_NOT_ALLOWED";
			break;
		case 26:
			str = "C2C_INVALID_FRAME";
			break;
		case 18:
			str = "C2C_INVALID_ARGS";
			break;
		case 29:
			str = "C2C_OP_DENIED";
			break;
		case 30:
			str = "C2C_NO_RESOURCE";
			break;
		case 31:
			str = "C2C_SVR_FAIL";
			break;
		case 32:
			str = "C2C_TRYING";
			break;
		case 22:
			str = "C2C_GET_INFO_FAIL";
			break;
		case 27:
			str = "C2C_BUFFER_OVERFLOW";
			break;
		// Falls back to the decimal form of the code, so unknown codes still appear in logs rather
		// than as null.
		default:
			str = String.valueOf(eventCode);
			break;
		}
		return str;
	}
}
