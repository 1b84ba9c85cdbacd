package org.calbenex.nowhere.browserforchildren.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import org.calbenex.nowhere.browserforchildren.entity.InvitationEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InvitationRepository(
    val id: String
    ) {
    /**
     * The coroutine Scope has to live at least as long as the cached flow
     *
     * As the data source itself is scoped to the current invitation it fully goes away
     * when this repository does
     */
    private var coroutineScope: CoroutineScope
    private var dataSource: FirebaseObjectDataSource<InvitationEntity>

    init {
        // Hosts the sharing of `dataSource.flow`. Its listener lives only as long as this scope
        // stays active or until the subscription timeout.
        this.coroutineScope = CoroutineScope(Dispatchers.IO)
        // add date tail to root
        val simpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        // The date comes from the device clock and default time zone, taken once. An instance kept
        // past midnight still points at the earlier day's node: "invitations/yyyyMMdd/<id>".
        // Locale.ENGLISH keeps the digits ASCII on any device locale.
        val tailDate = simpleDateFormat.format(Date())
        this.dataSource = FirebaseObjectDataSource(
            InvitationEntity::class.java,
            root = "invitations/" +
                    tailDate +
                    "/$id",
            this.coroutineScope
        )
    }

    /**
     * Flow that updates with every change on the localized database
     */
    val invitationFlow: StateFlow<DataFlowOperation<InvitationEntity>> = this.dataSource.flow

    /**
     * Write a completely new invitation and delete the old one
     */
    suspend fun editInvitation(
        sendingUser: String,
        receivingUser: String?,
        confirmed: Boolean,
        timestamp: Long?): Boolean {
        val invitationEntity =
            InvitationEntity(
                this.id,
                sendingUser,
                receivingUser,
                confirmed,
                timestamp
            )
        // Replaces every field at the node, so omitted or null fields are removed.
        return this.dataSource.edit(invitationEntity)
    }

    /**
     * Write a completely new invitation, the timestamp
     * is added by Firebase via ServerValue timestamp
     */
    suspend fun addInvitationWithServerTimestamp(
        sendingUser: String): Boolean {
        val invitationEntity =
            InvitationEntity(
                this.id,
                sendingUser,
                null,
                false, // we're creating an invitation
                0L // getting timestamp from ServerValue
            )
        return this.dataSource.editWithServerTimestamp(invitationEntity)
    }

    /**
     * Write a completely new invitation and delete the old one async
     */
    fun editInvitationAsync(
        sendingUser: String,
        receivingUser: String?,
        confirmed: Boolean,
        timestamp: Long?) {
        val invitationEntity =
            InvitationEntity(
                this.id,
                sendingUser,
                receivingUser,
                confirmed,
                timestamp
            )
        this.dataSource.editAsync(invitationEntity)
    }

    /**
     * Write a completely new invitation and delete the old one
     */
    suspend fun editInvitation(
        invitationEntity: InvitationEntity): Boolean {
        return this.dataSource.edit(invitationEntity)
    }

    /**
     * Write a completely new invitation and delete the old one as async
     */
    fun editInvitationAsync(
        invitationEntity: InvitationEntity) {
        this.dataSource.editAsync(invitationEntity)
    }

    /**
     * Remove the invitation
     */
    fun removeInvitationAsync() {
        this.dataSource.removeRootAsync()
    }

    /**
     * Returns false on a database error. It throws only if the removal fails before being sent.
     */
    suspend fun removeInvitation() = this.dataSource.removeRoot()
}
