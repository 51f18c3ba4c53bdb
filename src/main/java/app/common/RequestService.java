package app.common;

import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

/**
 * One REST endpoint: sends a request and gives back the server's reply (a failed reply when the
 * server can't be reached).
 */
public interface RequestService
{
	DataFromServer invoke(DataFromClient request);
}
