package org.calbenex.nowhere.browserforchildren.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.calbenex.nowhere.browserforchildren.Config
import org.calbenex.nowhere.browserforchildren.Debug
import org.calbenex.nowhere.browserforchildren.Tools
import org.calbenex.nowhere.browserforchildren.data.AllowedDomainRepository
import org.calbenex.nowhere.browserforchildren.entity.InvitationEntity
import org.calbenex.nowhere.browserforchildren.entity.UserEntity
import org.calbenex.nowhere.browserforchildren.repository.BookmarksRepository
import org.calbenex.nowhere.browserforchildren.repository.DataFlowOperation
import org.calbenex.nowhere.browserforchildren.repository.InvitationRepository
import org.calbenex.nowhere.browserforchildren.repository.UsersRepository

class PairDeviceViewModel : ViewModel() {

    // Inviter
    sealed class PairingStatus {
        /**
         * Plain classes rather than objects, so every emit is a new instance without equals().
         * StateFlow then always publishes it, even when the same step is emitted twice.
         */
        class Init  : PairingStatus()
        class S1_InvitationCreated(val id: String): PairingStatus()
        class S2_ChildAccepted  : PairingStatus()
        class S3_UserCreated  : PairingStatus()
        class S4_InvitationDeleted  : PairingStatus()
        class Error(val error: ErrorType) : PairingStatus()

        enum class ErrorType {
            S1, S2, S3, OTHER
        }
    }

    /**
     * One state stream per role. It starts at Init and is shared by every call to startInviterFlow
     * on this ViewModel.
     */
    private val _inviterState: MutableStateFlow<PairingStatus> = MutableStateFlow(PairingStatus.Init())
    val inviterState: StateFlow<PairingStatus> = _inviterState


    /**
     * Returns the invitation id at once so it can be shown to the child device. Progress arrives
     * later through inviterState.
     */
    fun startInviterFlow(sendingUser: String, userType: UserEntity.UserType): String {           // sendingUser is the parent id
        // Step 1. Creates invitation and updates the ViewModel state
        val invitationId = Tools.getRandomNumericString(6)

        viewModelScope.launch {
            Debug.remote("Step 1. creating invitation id: $invitationId sendingUser: $sendingUser")
            val invitationRepository = InvitationRepository(invitationId)
            try {
                val response = invitationRepository.addInvitationWithServerTimestamp(sendingUser)
                if (response){
                    _inviterState.emit(PairingStatus.S1_InvitationCreated(invitationId))
                } else {
                    _inviterState.emit(PairingStatus.Error(PairingStatus.ErrorType.S1))
                    // cancel() here ends this launched coroutine, so no collection of the
                    // invitation runs after a failed creation.
                    cancel()
                }
            } catch (e: Exception) {
                // An exception from the creation fails Step 1 as a refused write does.
                Debug.local(e.localizedMessage ?: "Unknown exception cancelling invitation")
                _inviterState.emit(PairingStatus.Error(PairingStatus.ErrorType.S1))
                cancel()
            }
            // Observing changes in invitation. Start with S1 and then wait for S2.
            invitationRepository.invitationFlow.collect { dataFlowOperation ->
                Debug.local("DataFlowOperation in PairDeviceViewModel Inviter received: ${dataFlowOperation.javaClass.simpleName}")
                if (dataFlowOperation is DataFlowOperation.Success) {
                    Debug.local("  dataFlowOperation received success ${dataFlowOperation.value}")
                    val invitation: InvitationEntity = dataFlowOperation.value
                    // The confirmed check stops Step 3 from running again if the flow re-emits the
                    // invitation after it has been confirmed below.
                    if (invitation.receivingUser != null && !invitation.confirmed) {
                        // Step 2: Child accepted the invitation
                        _inviterState.emit(PairingStatus.S2_ChildAccepted())

                        // Step 3: Create user and confirm invitation
                        Debug.remote("Step 3. Creating user and confirming invitation id: $invitationId")
                        val userId = invitation.receivingUser
                        // For example invitation "048213" gives "Device_048213".
                        val userName = "Device_$invitationId" // Simple device ID

                        // Create user using UsersRepository
                        val userCreated = UsersRepository.editUser(userId!!, userName, userType)

                        if (userCreated) {
                            // After user creation, confirm the invitation
                            invitation.confirmed = true
                            val invitationConfirmed = invitationRepository.editInvitation(invitation)
                            if (invitationConfirmed) {

                                 _inviterState.emit(PairingStatus.S3_UserCreated()) // Update state

                                cancel()
                            } else {
                                // Step 3. Error editing the invitation when confirming user
                                _inviterState.emit(PairingStatus.Error(PairingStatus.ErrorType.S3))
                                cancel()
                            }
                        } else {// Step 3. Failed to create user
                            // Collection continues after this error, so a later update of the same
                            // unconfirmed invitation runs Step 3 again.
                            _inviterState.emit(PairingStatus.Error(PairingStatus.ErrorType.S3))
                        }
                    }
                } else if (dataFlowOperation is DataFlowOperation.Init) {
                    Debug.local("  dataFlowOperation received init ")
                } else if (dataFlowOperation is DataFlowOperation.Error) {
                    Debug.local("  dataFlowOperation received error ${dataFlowOperation.error}")
                    // The error is assigned to the step that was pending. After S1 the child's
                    // acceptance was awaited, so it counts as S2.
                    val errorType = when (inviterState.value) {                                         // Get the last successful state for the error management.
                        is PairingStatus.S1_InvitationCreated -> PairingStatus.ErrorType.S2
                        is PairingStatus.S2_ChildAccepted -> PairingStatus.ErrorType.S3
                        else -> PairingStatus.ErrorType.OTHER
                    }
                    _inviterState.emit(PairingStatus.Error(errorType))
                }
            }
        }

        return invitationId
    }

    // Invitee
    private val _inviteeState: MutableStateFlow<PairingStatus> = MutableStateFlow(PairingStatus.Init())
    val inviteeState: StateFlow<PairingStatus> = _inviteeState
    /**
     * Collection ends only when Step 2 fails or the confirmed invitation has been handled.
     */
    fun startInviteeFlow(invitationId: String, receivingUser: String) {    // receivingUser is the child id
        // Step 1: S1_InvitationCreated: invitation created from the other device
        viewModelScope.launch {
            val invitationRepository = InvitationRepository(invitationId)

            invitationRepository.invitationFlow.collect { dataFlowOperation ->
                Debug.local("DataFlowOperation in PairDeviceViewModel Invitee received: ${dataFlowOperation.javaClass.simpleName}")
                if (dataFlowOperation is DataFlowOperation.Success) {
                    Debug.local("  dataFlowOperation received success ${dataFlowOperation.value}")
                    /* Step 1 - Waiting for S1_InvitationCreated. The validation has been successful
                    *  Step 2 - S2_ChildAccepted.The receiving user has been added
                    *  Step 3 - Waiting for confirmation from invitation (confirmed = true)
                    *  Step 4 - Deleting invitation
                    */

                    val invitation: InvitationEntity = dataFlowOperation.value

                    // An empty receivingUser means no child has claimed the code yet. Writing it
                    // is what moves the inviter to Steps 2 and 3.
                    if (invitation.receivingUser == null) { // Step 2: Not receivingUser registered yet  -> Add receivingUser
                       // Step 1: S1_InvitationCreated: invitation created from the other device
                        _inviteeState.emit(PairingStatus.S1_InvitationCreated(invitationId))

                        Debug.remote("Step 2. Adding receivingUser invitation id: $invitationId, receivingUser: $receivingUser")
                        invitation.receivingUser = receivingUser    // Adding receivingUser to the invitation

                        // Emit success when the invitation has been edited successfully
                        val success = invitationRepository.editInvitation(invitation)

                        if (!success){    // Error on Step 2
                            _inviteeState.emit(PairingStatus.Error(PairingStatus.ErrorType.S2))
                            cancel()
                        } else {
                            _inviteeState.emit(PairingStatus.S2_ChildAccepted())
                        }

                    } else if (invitation.confirmed && invitation.receivingUser == receivingUser) {   // Step 3: ReceivingUser registered and confirmed == true -> Set parent ID and Delete invitation

                        // Reached once the inviter has created the user and set confirmed = true,
                        // only on the device whose user claimed the code.
                        _inviteeState.emit(PairingStatus.S3_UserCreated())

                        Debug.remote("Step 4. Deleting invitation id: $invitationId")

                        Config.pairedParent = invitation.sendingUser

                        // Reloaded after pairedParent changes so the cached bookmarks and domains
                        // are fetched again.
                        BookmarksRepository.reload()                                // Reloading bookmark in cache.
                        AllowedDomainRepository.getInstance().reload()             // Reloading allowed domain in cache.

                        // The removal is started but not awaited before the coroutine is
                        // cancelled.
                        invitationRepository.removeInvitationAsync()              // Removing invitation.

                        cancel()
                    }
                } else if (dataFlowOperation is DataFlowOperation.Init) {
                    Debug.local("  dataFlowOperation received init")
                } else if (dataFlowOperation is DataFlowOperation.Error) {
                    Debug.local("  dataFlowOperation received error ${dataFlowOperation.error}")
                    val errorType = when (inviteeState.value) {                                         // Get the last successful state for the error management.
                        is PairingStatus.S1_InvitationCreated -> PairingStatus.ErrorType.S2
                        is PairingStatus.S2_ChildAccepted -> PairingStatus.ErrorType.S3
                        else -> PairingStatus.ErrorType.OTHER
                    }
                    _inviteeState.emit(PairingStatus.Error(errorType))
                }
            }
        }
    }



    fun setDemoUser(invitationId: String) {
        Debug.remote("Setting parent as demo account with invitation id: $invitationId")
        // For example invitation "048213" gives the parent id "demouser048213". No invitation or
        // pairing flow is involved.
        Config.pairedParent = "demouser"+invitationId

        BookmarksRepository.reload()                                // Reloading bookmark in cache.
        AllowedDomainRepository.getInstance().reload()             // Reloading allowed domain in cache.
    }
}
