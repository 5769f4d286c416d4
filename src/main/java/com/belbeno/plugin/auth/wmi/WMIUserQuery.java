/*
 * Decides whether an account name belongs to the local built-in Administrators group using two WQL
 * queries in root\cimv2. The first finds the Win32_Group with the built-in administrators SID and
 * records its name and domain. The second runs only if both values were captured; it lists the
 * group's Win32_UserAccount associators and compares each name to the requested user. Each query
 * has its own callback object, and the result is read from it after execute returns.
 */
package com.belbeno.plugin.auth.wmi;

import com.belbeno.net.wmi.IWMIQueryLanguageService;
import com.belbeno.net.wmi.WMIQueryLanguageServiceCallback;
import com.belbeno.net.wmi.cim.codec.CimWbemClassObject;
import com.belbeno.net.wmi.exception.CimException;
import com.belbeno.winacl.WinSID;

import java.io.IOException;

public class WMIUserQuery {

	/**
	 * @param wmiQueryLanguageService a running WMI Query Language Service
	 * @param username who to check.
	 * @return if the provided username is a member of the local admins.
	 * @throws IOException on error
	 */
	public boolean isUserMemberOfLocalAdminGroup(IWMIQueryLanguageService wmiQueryLanguageService, String username) throws IOException {
		boolean isLocalAdmin = false;
		
		WMIBuiltinAdministratorsQueryCallback groupQuery = new WMIBuiltinAdministratorsQueryCallback();
		wmiQueryLanguageService.execute("root\\cimv2", BUILTIN_ADMINISTRATORS_GROUP_QUERY, groupQuery);
		if (groupQuery.wasBuiltinAdministratorsFound()) {
			WMIIsAdminQueryCallback callback = new WMIIsAdminQueryCallback(username);
			// For example, name "Administrators" and domain "HOST1" give "Associators Of
			// {Win32_Group.Name='Administrators',Domain='HOST1'} Where ResultClass =
			// Win32_UserAccount".
			wmiQueryLanguageService.execute("root\\cimv2", String.format(BUILTIN_ADMINISTRATORS_MEMBERS_QUERY, groupQuery.getGroupName(), groupQuery.getDomain()), callback);
			isLocalAdmin = callback.isAdminUser();
		}
		return isLocalAdmin;
	}
	
	private class WMIBuiltinAdministratorsQueryCallback extends WMIQueryLanguageServiceCallback {
		private String m_domain;
		private String m_name;
		private static final String DOMAIN_COLUMN = "Domain";

		/**
		 * Returns false after storing the row, the same value the member callback returns on a
		 * match.
		 */
		public boolean handle(CimWbemClassObject row) throws CimException {
			m_name = row.getValue(NAME_COLUMN).getCimTypeString();
			m_domain = row.getValue(DOMAIN_COLUMN).getCimTypeString();
			return false;
		}
		public String getGroupName() {
			return m_name;
		}
		public String getDomain() {
			return m_domain;
		}
		public boolean wasBuiltinAdministratorsFound() {
			// With no group row, neither field is set, so the member query is skipped and the
			// result stays false.
			return m_name != null && m_domain != null;
		}
	}
	
	private class WMIIsAdminQueryCallback extends WMIQueryLanguageServiceCallback {
		private final String m_requestedUser;
		private boolean m_isAdminMember;

		public WMIIsAdminQueryCallback(String requestedUser) {
			m_requestedUser = requestedUser;
			m_isAdminMember = false;
		}
		
		/**
		 * Returns true for non-matching rows and false once a match is recorded; the flag is never
		 * cleared afterwards.
		 */
		public boolean handle(CimWbemClassObject row) throws CimException {
			String userAccount = row.getValue(NAME_COLUMN).getCimTypeString();
			// Windows account names ignore case, and so does this match on the account name
			// alone; the account's domain is not compared.
			if (userAccount.equalsIgnoreCase(m_requestedUser)) {
				m_isAdminMember = true;
				return false;
			}
			return true;
		}

		public boolean isAdminUser() {
			return m_isAdminMember;
		}
	}
	
	protected final static String BUILTIN_ADMINISTRATORS_GROUP_QUERY = "SELECT * FROM Win32_Group WHERE (SID='" + WinSID.NT_SID_BUILTIN_ADMINISTRATORS.toString() + "')";
	protected final static String BUILTIN_ADMINISTRATORS_MEMBERS_QUERY = "Associators Of {Win32_Group.Name='%s',Domain='%s'} Where ResultClass = Win32_UserAccount";

	/**
	 * Column read by both callbacks: the group name in the first query and the account name in the
	 * second.
	 */
	private static final String NAME_COLUMN = "Name";
}
