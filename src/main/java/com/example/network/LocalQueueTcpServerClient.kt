/*
 * Suspending extension that hands a client socket to the server's handleClientSocket.
 */
package com.example.network

import java.net.Socket

suspend fun LocalQueueTcpServer.handleClient(client: Socket) {
    handleClientSocket(client)
}
