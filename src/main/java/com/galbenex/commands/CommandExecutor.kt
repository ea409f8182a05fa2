/*
 * Fetches pending commands over the transport, runs each through the injected callbacks chosen by
 * its name, and reports a small JSON result for each one. A reboot request is held back during the
 * loop and run only after all acknowledgements have been sent. A failed fetch returns an empty
 * list.
 */
package com.galbenex.commands

import android.util.Log
import com.galbenex.sync.RemoteCommand
import com.galbenex.sync.SyncIdentity
import com.galbenex.sync.SyncTransport
import java.io.IOException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Executes remote commands fetched from the console. Every fetched command is
 * acknowledged with its outcome, whether it succeeded or failed.
 */
class CommandExecutor(
    private val transport: SyncTransport,
    private val forceSync: () -> Unit,
    private val rebootApp: () -> Unit,
    private val clearCache: () -> Unit,
    private val installApk: (url: String, sha256: String) -> Unit,
    private val openStore: () -> Unit,
) {

    /**
     * Returns the ids of every fetched command, including those that failed.
     */
    fun poll(identity: SyncIdentity): List<Long> {
        val fetched = try {
            transport.fetchCommands(identity.baseUrl, identity.deviceId, identity.token)
        } catch (_: IOException) {
            return emptyList() // fetch failed: nothing executed
        }

        val executed = mutableListOf<Long>()
        // Only the last REBOOT_APP in a batch is kept; earlier ones are overwritten but still
        // acknowledged ok.
        var reboot: RemoteCommand? = null
        for (pending in fetched) {
            // A throwing command yields an error outcome and does not stop the remaining commands.
            // REBOOT_APP ends the process, so it only runs once every command is acknowledged.
            val outcome = runCatching { if (pending.command == "REBOOT_APP") reboot = pending else execute(pending) }
            // The id is recorded before the ack, so a failed ack still leaves it in the returned
            // list.
            executed += pending.id
            // Ack failures are swallowed here, so one failed acknowledgement does not stop the
            // remaining commands.
            runCatching {
                // Error text is cut to 120 characters and quoted by JsonPrimitive, so quotes in it
                // stay valid JSON; a null message becomes "error: null".
                transport.ackCommand(
                    baseUrl = identity.baseUrl,
                    deviceId = identity.deviceId,
                    token = identity.token,
                    commandId = pending.id,
                    resultJson = outcome.fold(
                        onSuccess = { """{"result":"ok"}""" },
                        onFailure = { """{"result":${JsonPrimitive("error: ${it.message?.take(120)}")}}""" },
                    ),
                )
            }
        }
        // This runs outside runCatching, so an exception from rebootApp leaves poll after all acks
        // are sent.
        reboot?.let(::execute)
        return executed
    }

    private fun execute(command: RemoteCommand) {
        Log.i(TAG, "Executing remote command ${command.command} (#${command.id})")
        // Unknown command names match no branch and do nothing, so they are acknowledged ok.
        when (command.command) {
            "FORCE_SYNC" -> forceSync()
            "REBOOT_APP" -> rebootApp()
            "CLEAR_CACHE" -> clearCache()
            "INSTALL_APK" -> {
                val payload = command.payload ?: throw IOException("INSTALL_APK without payload")
                val url = payload["url"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.startsWith("https://") }
                    ?: throw IOException("INSTALL_APK needs an https url")
                val sha = payload["sha256"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
                    ?: throw IOException("INSTALL_APK needs a sha256")
                installApk(url, sha)
            }
            "OPEN_STORE" -> openStore()
        }
    }

    private companion object {
        const val TAG = "CommandExecutor"
    }
}
