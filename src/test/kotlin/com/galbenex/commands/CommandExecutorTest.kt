package com.galbenex.commands

import com.galbenex.PairedCms
import com.galbenex.stubs.CmsDeviceReports
import java.io.IOException
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandExecutorTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy because the TemporaryFolder rule creates its root only once the test starts, after the
     * fields are built.
     */
    private val paired by lazy { PairedCms(tmp.root) }
    private val ran = mutableListOf<String>()

    @After
    fun stop() = paired.stop()

    /**
     * Each acknowledgement as "id result", for example "3 ok" or "5 error: …", in the order the
     * CMS stored them.
     */
    private fun acks() = paired.reports.acks().map { it.getValue("id").jsonPrimitive.content + " " + it.getValue("result").jsonPrimitive.content }

    /**
     * rebootApp records how many acks the CMS already holds, which shows whether the reboot ran
     * before or after the other commands were acknowledged. installApk records only the url's last
     * segment and the sha's length.
     */
    private fun executor(openStore: () -> Unit = { ran += "OPEN_STORE" }) = CommandExecutor(
        transport = paired.transport,
        forceSync = { ran += "FORCE_SYNC" },
        rebootApp = { ran += "REBOOT_APP after ${acks().size} acks" },
        clearCache = { ran += "CLEAR_CACHE" },
        installApk = { url, sha -> ran += "INSTALL_APK ${url.substringAfterLast('/')} ${sha.length}" },
        openStore = openStore,
    )

    @Test
    fun eachQueuedCommandRunsItsHandlerAndIsAcknowledgedTheRebootLast() {
        // The file INSTALL_APK's {"update":"app.apk"} payload names. The executor is expected to
        // pass a url ending in app.apk and a 64-character sha, the length of a hex SHA-256.
        paired.write("updates/app.apk", "apk bytes")
        paired.write(
            CmsDeviceReports.COMMANDS,
            "1 FORCE_SYNC\n2 REBOOT_APP\n3 CLEAR_CACHE\n4 INSTALL_APK {\"update\":\"app.apk\"}\n5 OPEN_STORE\n",
        )
        val executor = executor()

        // poll returns the ids it handled in queue order. REBOOT_APP (id 2) runs last, once all
        // five acks are sent.
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), executor.poll(paired.identity))
        assertEquals(
            listOf("FORCE_SYNC", "CLEAR_CACHE", "INSTALL_APK app.apk 64", "OPEN_STORE", "REBOOT_APP after 5 acks"),
            ran,
        )
        assertEquals((1..5).map { "$it ok" }, acks())
        // Commands already acknowledged are not returned by the next poll.
        assertEquals(emptyList<Long>(), executor.poll(paired.identity))
    }

    @Test
    fun aCommandThatFailsIsAcknowledgedWithItsErrorAndAFailedFetchRunsNothing() {
        // 64 lowercase hex characters, the shape of a SHA-256 digest.
        val sha = "0f".repeat(32)
        paired.write(
            CmsDeviceReports.COMMANDS,
            """
            1 INSTALL_APK {"url":"http://127.0.0.1/app.apk","sha256":"$sha"}
            2 INSTALL_APK {"url":"https://127.0.0.1/app.apk","sha256":"${sha.uppercase()}"}
            3 INSTALL_APK
            4 SELF_DESTRUCT
            5 OPEN_STORE
            """.trimIndent(),
        )
        // A 130-character failure message, so the ack shows that the error text is cut to 120
        // characters.
        val executor = executor(openStore = { throw IOException("x".repeat(130)) })

        // Id 4, the unknown SELF_DESTRUCT, is neither returned nor acknowledged.
        assertEquals(listOf(1L, 2L, 3L, 5L), executor.poll(paired.identity))
        // Plain http is refused, an uppercase sha counts as no sha256, and a missing payload is
        // refused before anything is fetched.
        assertEquals(
            listOf(
                "1 error: INSTALL_APK needs an https url",
                "2 error: INSTALL_APK needs a sha256",
                "3 error: INSTALL_APK without payload",
                "5 error: " + "x".repeat(120),
            ),
            acks(),
        )
        assertEquals(emptyList<String>(), ran)

        paired.write(CmsDeviceReports.COMMANDS, "6 FORCE_SYNC\n")
        // After revocation the queued FORCE_SYNC is not returned and its handler does not run.
        paired.revoke()
        assertEquals(emptyList<Long>(), executor.poll(paired.identity))
        assertEquals(emptyList<String>(), ran)
    }
}
