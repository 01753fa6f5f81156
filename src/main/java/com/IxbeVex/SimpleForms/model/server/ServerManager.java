/*
 * Holds one eagerly created, process-wide QueryMananger and SendManager, reached through
 * getInstance().
 */
package com.IxbeVex.SimpleForms.model.server;

public class ServerManager
{
    private static ServerManager instance = new ServerManager();

    private Integer timeoutConnection = 30000;
    private Integer timeoutSocket = 30000;

    private QueryMananger queryMananger;
    private SendManager sendManager;

    private ServerManager()
    {
        queryMananger = new QueryMananger();
        // The timeouts are passed once, here, so reassigning the fields later does not reach the
        // SendManager.
        sendManager = new SendManager(timeoutConnection, timeoutSocket);
    }

    public static ServerManager getInstance()
    {
        return instance;
    }

    public QueryMananger getQueryMananger()
    {
        return queryMananger;
    }

    public SendManager getSendManager()
    {
        return sendManager;
    }
}
