package com.syranor.nativegame.device

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Device stand-in, not part of the app: runs GameActivity on a Device and reads one command a line
 * on standard input, answering each with one line:
 * tap X Y | drag X1 Y1 X2 Y2 | wait MS | shot FILE.png | text N VALUE | button positive|negative |
 * back | shared FILE | restart | quit. Each answer ends with the sounds that the app played meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSession {
    @Test
    fun run() {
        val device = Device().start()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val words = line.split(Regex("\\s+"))
            if (words[0] == "quit") break
            val answer = try {
                command(device, words, line)
            } catch (failure: Throwable) {
                "error ${failure.javaClass.simpleName}: ${failure.message}"
            }
            val sounds = device.sounds()
            println(answer + if (sounds.isEmpty()) "" else " sounds: ${sounds.joinToString(",")}")
            System.out.flush()
        }
        device.close()
    }

    private fun command(device: Device, words: List<String>, line: String): String {
        val numbers by lazy { words.drop(1).map(String::toFloat) }
        when (words[0]) {
            "tap" -> device.tap(numbers[0], numbers[1])
            "drag" -> device.drag(numbers[0], numbers[1], numbers[2], numbers[3])
            "wait" -> device.settle(words[1].toLong())
            "shot" -> { device.shot(File(words[1])); return "ok ${device.screen.width}x${device.screen.height}" }
            "text" -> device.text(words[1].toInt(), line.split(Regex("\\s+"), 3).getOrElse(2) { "" })
            "button" -> device.button(words[1] == "positive")
            "back" -> if (device.back()) return "finished"
            "shared" -> {
                val (uri, bytes) = device.shared()
                File(words[1]).writeBytes(bytes)
                return "ok $uri ${bytes.size} bytes"
            }
            "restart" -> device.restart()
            else -> return "error unknown command"
        }
        return "ok"
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(DeviceSession::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
