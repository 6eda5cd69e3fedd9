package com.vmware.mks;

/**
 * Constants of the vmauthd line protocol. Every server line starts with a numeric answer code.
 * Every command is a prefix that the client completes with arguments and then "\r\n".
 */
public interface Authd {
	/**
	 * The VmAuthd version number.
	 */
	public static final int VMAUTHD_VERSION_MAJOR = 1;
	public static final int VMAUTHD_VERSION_MINOR = 10;
	public static final int VMAUTHD_COMPATIBLE_VERSION_MAJOR = 1;
	public static final int VMAUTHD_COMPATIBLE_VERSION_MINOR = 0;
	/** success message */
	public static final int VMAD_T_SUCCESS = 200;
	/** input required duing login */
	public static final int VMAD_T_INPUTREQ = 300;
	/** error, sufficient privileges but operation unsuccessful */
	public static final int VMAD_T_ERROR = 400;
	/** operation failure: insufficient privileges or protocol syntax error */
	public static final int VMAD_T_FAIL = 500;
	/** ticket received during authentication */
	public static final int VMAD_T_TICKET = 600;
	/** Failure codes */
	/** protocol syntax error */
	public static final int VMAD_F_SYNTAX = 0;
	/** insufficient privileges */
	public static final int VMAD_F_INF = 10;
	/** ticket connection problem */
	public static final int VMAD_F_CONNECT = 20;
	/** ticket authentication problem */
	public static final int VMAD_F_AUTH = 30;
	/** configuration file permission problem */
	public static final int VMAD_F_PERM = 50;
	/**
	 * message codes from vmauthd protocol
	 */
	public static final int VMAD_WELCOME = 220;

	public static final int VMAD_GOODBYE = 221;

	/**
	 * VMAD_OK has the same value as VMAD_T_SUCCESS (200), and VMAD_BADCOMMAND has the same value
	 * as VMAD_T_FAIL (500). A switch can therefore use only one name from each pair as a case
	 * label.
	 */
	public static final int VMAD_OK = 200;

	/**
	 * AuthdClient turns every code of 500 or more that it does not handle explicitly into an
	 * AuthdException. VMAD_NOTLOGGEDIN (530) is one it does handle.
	 */
	public static final int VMAD_BADCOMMAND = 500;

	public static final int VMAD_BADARGS = 501;

	public static final int VMAD_MALFORMED = 502;

	public static final int VMAD_LOGINOK = 230;

	public static final int VMAD_NOTLOGGEDIN = 530;

	public static final int VMAD_NEEDPASSWD = 331;

	public static final int VMAD_USERFIRST = 503;

	public static final int VMAD_CONFIGPROBLEM = 510;

	public static final int VMAD_VMSTARTPROBLEM = 511;

	public static final int VMAD_VMSERVERDPROBLEM = 512;

	public static final int VMAD_TICKETERROR = 513;

	public static final int VMAD_CONNECTPROBLEM = 514;

	public static final int VMAD_NOACCESS = 550;

	public static final int VMAD_NOTREGISTERED = 551;

	public static final int VMAD_VMBUSY = 552;

	public static final int VMAD_NOSUCHVM = 553;

	public static final int VMAD_NOSUCHSERVICE = 554;

	/**
	 * AuthdClient reads this code as "630 Ticket <ticket>,<host>,<port>" and redirects to that
	 * host. It is handled before the check for codes of 500 or more.
	 */
	public static final int VMAD_TICKET = 630;

	/**
	 * constants used in authd protocol
	 */
	public static final String AUTHD_CNX_SECRET = "InSeCuRe";
	/**
	 * * command header section
	 */
	public static final String VMAUTHD_BANNER_COMMAND = "BANNER "; // BANNER\r\n
	/**
	 * Each command ends with a space, so the argument can be appended directly. For example,
	 * USER_COMMAND + "abc" gives "USER abc". The sender adds the closing "\r\n".
	 */
	public static final String VMAUTHD_THUMBPRINT_COMMAND = "THUMBPRINT "; // THUMBPRINT <shared-key>\r\n Service verifies session is the same by randomly generating shared key
	public static final String VMAUTHD_GLOBAL_COMMAND = "GLOBAL "; // GLOBAL <cmd>\r\n Applies to all consecutive commands during this session: TRACE, ON, PROFILE, ON
	public static final String VMAUTHD_CONNECT_COMMAND = "CONNECT "; // CONNECT <config-file> <niche>\r\n Identify the configuration file to use , vmservers settings and niche
	public static final String VMAUTHD_CONNECT_ARGV_COMMAND = "CONNECT_ARGV "; // CONNECT_ARGV <config-file> <niche> <arg1>...\r\n
	public static final String VMAUTHD_CONNECT_DEBUG_ARGV_COMMAND = "CONNECT_DEBUG_ARGV "; // CONNECT_DEBUG_ARGV <config-file> <niche> <arg1>...\r\n
	public static final String VMAUTHD_CONNECT_STATS_ARGV_COMMAND = "CONNECT_STATS_ARGV "; // CONNECT_STATS_ARGV <config-file> <niche> <arg1>...\r\n
	public static final String VMAUTHD_CONNECT_NOSTART_COMMAND = "CONNECT_NOSTART "; // Do not start the niche, but connect to a running niche server
	public static final String VMAUTHD_CONNECT_VPXA_COMMAND = "CONNECT_VPXA ";

	public static final String VMAUTHD_START_COMMAND = "START "; // START <config-file> <niche>\r\n Like CONNECT, but the niche server will only accept new client when manually restarted
	public static final String VMAUTHD_START_DEBUG_COMMAND = "STARTDEBUG "; // <config-file> <niche>\r\n Like START, for debugging purposes
	public static final String VMAUTHD_TOKENKEY_COMMAND = "TOKENKEY "; // TOKENKEY\r\n The initial token key is sent by Authd, with fallback key
	public static final String VMAUTHD_USER_COMMAND = "USER "; // USER <name>\r\n
	public static final String VMAUTHD_PLAINTEXT_PASSWD_COMMAND = "PASS "; // PASS <passwd>\r\n plain-text password only used if vmauthd supports clear-text. Protected by SSL.
	public static final String VMAUTHD_MUNGED_PASSWD_COMMAND = "XPAS "; // XPAS <passwd>\r\n Protects password under thumbprint key
	public static final String VMAUTHD_PROXY_COMMAND = "PROXY "; // PROXY <config-file> <niche>\r\n Creates a port-forwarding connection between vmservered running on the localhost and the one of the vmservers
	public static final String VMAUTHD_SESSION_COMMAND = "SESSION "; // SESSION <id>\r\n Session ID negotiation for reconnects and shared sessions. Sent after USER, before PASS, and hashed with its cleartext password.
	/**
	 * Each *_MSG holds the code and the fixed leading text of a full server line, including the
	 * space before the variable part.
	 */
	public static final String VMAUTHD_CONNECT_MSG = "200 Connect ";
	public static final String VMAUTHD_HELLO_MSG = "220 VMware Authentication Daemon Version ";
	public static final String VMAUTHD_STARTED_MSG = "200 Start ";
	public static final String VMAUTHD_TICKET_MSG = "630 Ticket ";
	public static final String VMAUTHD_VMXARGS_SUPPORTED = "VMXARGS supported";

	/**
	 * character we escape
	 */
	public static final char VMAUTHD_ESCAPE_CHARACTER = '%';

}
