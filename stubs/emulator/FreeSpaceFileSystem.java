package emulator;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Emulator fix, not part of the MIDlet: MicroEmulator 2.0.4's FileConnection.availableSize()
 * answers 0 for a file that does not exist yet. Loaded with a second --impl after
 * org.microemu.cldc.file.FileSystem, this puts a connector in place of the emulator's "file" one
 * whose connections hand every call on to the emulator's FileConnection, except that
 * availableSize() of a file not yet made answers the free space of the folder it would be made in.
 */
public class FreeSpaceFileSystem implements ImplementationInitialization
{
	public void registerImplementation(Map parameters)
	{
		final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
		ImplFactory.registerGCF("file", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) throws IOException
			{
				final FileConnection file = (FileConnection) files.open(name, mode, timeouts);
				return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
					new Class[] { FileConnection.class }, new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
						{
							if (method.getName().equals("availableSize") && !file.exists()) {
								FileConnection folder = (FileConnection) files.open("file://" + file.getPath(), Connector.READ, false);
								try {
									return new Long(folder.availableSize());
								} finally {
									folder.close();
								}
							}
							try {
								return method.invoke(file, args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
						}
					});
			}
		});
	}

	public void notifyMIDletStart()
	{
	}

	public void notifyMIDletDestroyed()
	{
	}
}
