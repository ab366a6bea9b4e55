package com.example.network

/**
 * Suspend entry point that only delegates, so every client socket goes through handleClientSocket.
 */
suspend fun com.example.network.LocalQueueTcpServer.handleClient(client: java.net.Socket) {
        handleClientSocket(client)
    }
