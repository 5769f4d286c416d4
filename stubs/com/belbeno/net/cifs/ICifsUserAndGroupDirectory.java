// Stand-in for the scan engine's directory of a Windows host's users and groups.
package com.belbeno.net.cifs;

import java.io.IOException;
import java.util.Iterator;

public interface ICifsUserAndGroupDirectory
{
	Iterator<CifsGroup> listGroups() throws IOException;
}
