/*
 * Follows one download notification from Dart's side: calls on animeapr/servicio start, update and
 * stop ServicioDescargas. Robolectric only records start and stop requests, so the test drives the
 * service's lifecycle itself. The foreground notification and later updates share one id, so each
 * is read back from the notification manager shadow.
 */
package my.km.apr.animeapr

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicioDescargasTest {

    @Test
    fun laDescargaMuestraSuProgresoEnLaNotificacion() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val notificaciones = shadowOf(actividad.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Every servicio call must answer true, even when it changes nothing.
        fun servicio(metodo: String, argumentos: Map<String, Any?>? = null) =
            assertEquals(true, actividad.llamar("animeapr/servicio", metodo, argumentos))
        // With no service running, progress changes nothing.
        servicio("progreso", mapOf("hechos" to 1, "total" to 2, "texto" to "1 de 2"))
        // activo is still null, so progreso returns before notifying.
        assertTrue(notificaciones.allNotifications.isEmpty())

        servicio("iniciar", mapOf("titulo" to "Capitulo 1", "texto" to "Empezando", "total" to 0))
        val intento = shadowOf(actividad.application).nextStartedService
        assertEquals(ServicioDescargas::class.java.name, intento.component!!.className)
        // create() makes the channel, and startCommand runs onStartCommand with the recorded
        // intent, which sets activo and starts the foreground.
        val controlador = Robolectric.buildService(ServicioDescargas::class.java, intento).create().startCommand(0, 1)
        val sombra = shadowOf(controlador.get())
        val primera = sombra.lastForegroundNotification.extras
        assertEquals("Capitulo 1", primera.getString(Notification.EXTRA_TITLE))
        // total 0 gives total <= 0, so the bar is indeterminate.
        assertTrue(primera.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))

        servicio("progreso", mapOf("hechos" to 3, "total" to 10, "texto" to "3 de 10"))
        val segunda = notificaciones.getNotification(sombra.lastForegroundNotificationId).extras
        // The title comes from the titulo field kept since the start, not from this call.
        assertEquals("Capitulo 1", segunda.getString(Notification.EXTRA_TITLE))
        assertEquals("3 de 10", segunda.getString(Notification.EXTRA_TEXT))
        assertEquals(3, segunda.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(10, segunda.getInt(Notification.EXTRA_PROGRESS_MAX))

        servicio("parar")
        assertEquals(ServicioDescargas::class.java.name, shadowOf(actividad.application).nextStoppedService.component!!.className)
        // onDestroy clears the static activo, which would otherwise still point at this service.
        controlador.destroy() // as Android does with a stopped service
    }
}
