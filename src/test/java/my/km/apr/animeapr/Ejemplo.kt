package my.km.apr.animeapr

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity as Android does, then sends it each call of the file named by
 * -Dllamadas, a line each ("animeapr/pantalla brillo {"valor":0.3}"), and prints each answer.
 * Run by `mvn -q test -Dtest=Ejemplo -Dllamadas=FILE`; surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
    @Test
    fun arrancar() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (linea in File(System.getProperty("llamadas")).readLines().filter { it.isNotBlank() }) {
            val partes = linea.trim().split(Regex("\\s+"), 3)
            // As Flutter delivers them: a whole number arrives as Int, a decimal as Double.
            val json = if (partes.size > 2) JSONObject(partes[2]) else null
            val argumentos = json?.keys()?.asSequence()?.associateWith { json.get(it).takeUnless { it == JSONObject.NULL } }
            println(partes[0] + " " + partes[1] + " -> " + actividad.llamar(partes[0], partes[1], argumentos))
        }
    }
}
