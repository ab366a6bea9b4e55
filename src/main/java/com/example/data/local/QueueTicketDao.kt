/*
 * Declares the storage operations for queue ticket rows: a Flow of all tickets, one-shot reads,
 * lookup by id, the highest ticket number, upserts and clearing.
 */
package com.example.data.local

import kotlinx.coroutines.flow.Flow

interface QueueTicketDao {

    fun observeAllTickets(): Flow<List<QueueTicketEntity>>

    suspend fun getAllTickets(): List<QueueTicketEntity>

    suspend fun getTicketById(ticketId: String): QueueTicketEntity?

    suspend fun getMaxTicketNumber(): Int

    suspend fun upsertTicket(ticket: QueueTicketEntity)

    suspend fun upsertAll(tickets: List<QueueTicketEntity>)

    suspend fun clearAll()
}
