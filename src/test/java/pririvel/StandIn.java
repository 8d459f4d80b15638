package pririvel;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import obvstub.ObvServer;

/**
 * Starts the stand-in server in-process on a free port, over a copy of stubs/data in aDir.
 */
public final class StandIn
{
	public static ObvServer start(Path aDir) throws IOException
	{
		Path lSource = Path.of("stubs", "data");
		Path lData = aDir.resolve("data");
		try (Stream<Path> lPaths = Files.walk(lSource))
		{
			for (Path lPath : (Iterable<Path>)lPaths::iterator)
				Files.copy(lPath, lData.resolve(lSource.relativize(lPath).toString()));
		}
		ObvServer lServer = new ObvServer(0, lData.toFile(), "obvstub.ObvServer 0 " + lData);
		lServer.start();
		return lServer;
	}

	/** A port where nothing listens. */
	public static int freePort() throws IOException
	{
		try (ServerSocket lSocket = new ServerSocket(0))
		{
			return lSocket.getLocalPort();
		}
	}
}
