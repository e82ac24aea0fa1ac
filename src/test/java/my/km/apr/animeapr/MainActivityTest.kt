/*
 * Checks MainActivity's four method channels from Dart's side: each test sends calls with llamar,
 * which travel over the engine's dartMessenger to the handlers the activity registered on those
 * channels. Each test then compares the answer with what the activity did, as seen in
 * Robolectric's shadows. Before each test a fresh activity is built and the FileProvider cache is
 * cleared, so content URIs resolve against that test's own files folder. Started activities come
 * from a queue, so every iniciado() consumes one intent and must follow the call that started it.
 */
package my.km.apr.animeapr

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/**
 * SombraSesion is installed for every test in this class, so any MediaSession the activity creates
 * stores its last metadata and state in it instead of running the real setters.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.SombraSesion::class])
class MainActivityTest {

    /** Keeps what the app publishes on its MediaSession, which Android's session service would receive. */
    @Implements(MediaSession::class)
    class SombraSesion {
        /**
         * Last value passed to setMetadata; null until the app publishes one.
         */
        var metadatos: MediaMetadata? = null
        /**
         * Each setPlaybackState replaces the previous value, so tests see only the newest state.
         */
        var estado: PlaybackState? = null
        @Implementation fun setMetadata(metadata: MediaMetadata?) { metadatos = metadata }
        @Implementation fun setPlaybackState(state: PlaybackState?) { estado = state }
    }

    /**
     * Kept so a test can drive the lifecycle further, as cerrarLaActividadSueltaLaSesion does with
     * destroy.
     */
    private lateinit var controlador: ActivityController<MainActivity>
    private lateinit var actividad: MainActivity

    @Before
    fun arrancar() {
        // setup() runs onCreate through resume, so the engine exists and the channels are
        // registered before any call.
        controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
        actividad = controlador.get()
        // FileProvider keeps its roots for the whole process, and each test has a data folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Writes a file of the given size into filesDir with bytes 0, 1, 2 and so on, wrapping past
     * 127; a size of 0 gives the empty file used for the empty-file error.
     */
    private fun fichero(nombre: String, bytes: Int) =
        File(actividad.filesDir, nombre).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }

    /**
     * Returns the next intent the activity started, or null when none is left.
     */
    private fun iniciado() = shadowOf(actividad).nextStartedActivity

    /**
     * Reads the private sesionMedia field by reflection; null means the activity holds no session.
     */
    private fun sesion() = MainActivity::class.java.getDeclaredField("sesionMedia")
        .apply { isAccessible = true }.get(actividad) as MediaSession?

    private fun activar() = actividad.llamar("animeapr/media", "activar", mapOf("titulo" to "Capitulo 1",
        "artista" to "Serie", "duracion" to 60000, "reproduciendo" to true))

    @Test
    fun losCuatroCanalesContestanYloDemasNoEstaImplementado() {
        // One method that each channel is known to answer; these calls go without arguments.
        val conocido = mapOf("animeapr/externo" to "reproductores", "animeapr/servicio" to "version",
            "animeapr/pantalla" to "volumenActual", "animeapr/media" to "desactivar")
        for ((canal, metodo) in conocido) {
            // Any answer other than "not implemented" passes, an error included, since only the
            // routing is checked.
            assertNotEquals("not implemented", actividad.llamar(canal, metodo))
            // An unknown method name on the same channel falls through to notImplemented.
            assertEquals("not implemented", actividad.llamar(canal, "otro"))
        }
    }

    @Test
    fun reproductoresListaLasAppsDeVideo() {
        val gestor = shadowOf(actividad.packageManager)
        val jugador = ComponentName("com.ejemplo.video", "com.ejemplo.video.Ver")
        gestor.installPackage(PackageInfo().apply {
            packageName = jugador.packageName
            applicationInfo = ApplicationInfo().apply { packageName = jugador.packageName; nonLocalizedLabel = "Video" }
        })
        gestor.addActivityIfNotPresent(jugador)
        gestor.addIntentFilterForActivity(jugador, IntentFilter(Intent.ACTION_VIEW).apply { addDataType("video/*") })
        // Each app is listed as its label followed by its package in parentheses.
        assertEquals(listOf("Video (com.ejemplo.video)"), actividad.llamar("animeapr/externo", "reproductores"))
    }

    @Test
    fun abrirDaElVideoAotraAppPorElFileProvider() {
        val ruta = fichero("capitulo.mkv", 10).path
        // The answer reports the file name, its 10 bytes from fichero and the MIME type chosen for
        // the .mkv extension.
        assertEquals("OK: abierto capitulo.mkv (10 bytes, video/x-matroska)",
            actividad.llamar("animeapr/externo", "abrir", mapOf("ruta" to ruta)))
        val intento = iniciado()
        assertEquals(Intent.ACTION_VIEW, intento.action)
        // The expected URI joins the provider authority with the "ficheros" root, which here maps
        // to filesDir.
        assertEquals("content://my.km.apr.animeapr.fileprovider/ficheros/capitulo.mkv", intento.data.toString())
        assertEquals("video/x-matroska", intento.type)
        // Without the read grant the receiving player could not open the content URI.
        assertTrue(intento.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // With selector the same view intent goes out wrapped in a chooser, carried as
        // EXTRA_INTENT.
        actividad.llamar("animeapr/externo", "abrir", mapOf("ruta" to ruta, "selector" to true))
        val selector = iniciado()
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        assertEquals("video/x-matroska", selector.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun abrirRechazaLoQueNoSePuedeAbrir() {
        fun abrir(ruta: String?) = actividad.llamar("animeapr/externo", "abrir", mapOf("ruta" to ruta)) as String
        // The failures are checked in turn: a missing file, an empty one, and a path the
        // FileProvider cannot serve.
        assertTrue(abrir(File(actividad.filesDir, "no.mp4").path).startsWith("ERROR: el fichero no esta en"))
        assertTrue(abrir(fichero("vacio.mp4", 0).path).startsWith("ERROR: el fichero esta vacio (0 bytes)"))
        val fuera = File.createTempFile("fuera", ".mp4").apply { writeText("video"); deleteOnExit() }
        // A temp file lives outside filesDir, so no provider root covers it.
        assertTrue(abrir(fuera.path).startsWith("ERROR: FileProvider no declarado o ruta fuera de su ambito"))
        // A null ruta comes back through the channel's error, which llamar renders as "error CODE:
        // message", unlike the other failures, which are "ERROR: " strings.
        assertEquals("error SIN_RUTA: No se paso ninguna ruta", abrir(null))
        // From here on, starting an intent that no activity matches throws
        // ActivityNotFoundException; the app answers with its own message instead of a channel
        // error.
        shadowOf(actividad.application).checkActivities(true)
        assertEquals("ERROR: este movil no tiene ningun reproductor de video instalado", abrir(fichero("a.mp4", 3).path))
    }

    @Test
    fun abrirUrlSoloAbreEnlacesWeb() {
        // An https address is opened with ACTION_VIEW on the same URI.
        assertEquals("OK: abierto https://ejemplo.org",
            actividad.llamar("animeapr/externo", "abrirUrl", mapOf("url" to "https://ejemplo.org")))
        val intento = iniciado()
        assertEquals(Intent.ACTION_VIEW, intento.action)
        assertEquals("https://ejemplo.org", intento.data.toString())
        // A file: scheme is refused, and the next check shows that no intent was started.
        assertEquals("ERROR: solo se abren enlaces http(s) o mailto:, no file:///sdcard/a",
            actividad.llamar("animeapr/externo", "abrirUrl", mapOf("url" to "file:///sdcard/a")))
        assertNull(iniciado())
        // With no arguments at all the call fails with SIN_URL.
        assertEquals("error SIN_URL: No se paso ninguna url", actividad.llamar("animeapr/externo", "abrirUrl"))
    }

    @Test
    fun versionEsLaDelManifiesto() {
        // codigo must be a Long, because a map holding the Int 1 would not be equal.
        assertEquals(mapOf("version" to "1.0.0", "codigo" to 1L), actividad.llamar("animeapr/servicio", "version"))
    }

    @Test
    fun notificacionesYsuPermiso() {
        // Notifications are enabled by default; disabling them through the shadow turns the answer
        // to false.
        assertEquals(true, actividad.llamar("animeapr/servicio", "notificaciones"))
        val gestor = actividad.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(gestor).setNotificationsEnabled(false)
        assertEquals(false, actividad.llamar("animeapr/servicio", "notificaciones"))
        // The request answers true and asks for POST_NOTIFICATIONS.
        assertEquals(true, actividad.llamar("animeapr/servicio", "pedirNotificaciones"))
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(actividad).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun instalarCompruebaElApkYlanzaElInstalador() {
        val apk = fichero("nueva.apk", 1000)
        // Lowercase hex SHA-256 of the file, two characters per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        fun instalar(ruta: String?, sha256: String) =
            actividad.llamar("animeapr/servicio", "instalar", mapOf("ruta" to ruta, "sha256" to sha256))
        // Changing the first two hex digits makes the hash differ; the hash is checked before the
        // install permission, since this call gets no PERMISO answer.
        assertEquals("ERROR: el APK no coincide con el del servidor. Descargalo otra vez.", instalar(apk.path, "ab" + sha.drop(2)))
        assertEquals("error SIN_RUTA: No se paso el APK", instalar(null, sha))

        // Without permission to install unknown apps the answer starts with "PERMISO: ", and the
        // settings screen for this package is opened.
        assertTrue((instalar(apk.path, sha) as String).startsWith("PERMISO: "))
        val ajustes = iniciado()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:my.km.apr.animeapr", ajustes.data.toString())

        shadowOf(actividad.packageManager).setCanRequestPackageInstalls(true)
        // The uppercase hash still matches, so the comparison ignores case.
        assertEquals("OK", instalar(apk.path, sha.uppercase()))
        val instalador = iniciado()
        assertEquals("content://my.km.apr.animeapr.fileprovider/ficheros/nueva.apk", instalador.data.toString())
        assertEquals("application/vnd.android.package-archive", instalador.type)
        val banderas = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking keeps only these two flags, so other flags the app sets do not fail the check.
        assertEquals(banderas, instalador.flags and banderas)
    }

    @Test
    fun brilloDeLaVentana() {
        // A value of 0.3 is applied to the window and read back by brilloActual.
        assertEquals(true, actividad.llamar("animeapr/pantalla", "brillo", mapOf("valor" to 0.3)))
        assertEquals(0.3, actividad.llamar("animeapr/pantalla", "brilloActual") as Double, 1e-6)
        // The system setting runs from 0 to 255, so 51 is 51 / 255 = 0.2.
        Settings.System.putInt(actividad.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        // After a null valor, brilloActual is expected to report the system level, 0.2 here.
        actividad.llamar("animeapr/pantalla", "brillo", mapOf("valor" to null))
        assertEquals(0.2, actividad.llamar("animeapr/pantalla", "brilloActual") as Double, 1e-6)
    }

    @Test
    fun volumenDeMedia() {
        // Maximum level of the music stream as the audio shadow reports it.
        val tope = (actividad.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertEquals(true, actividad.llamar("animeapr/pantalla", "volumen", mapOf("valor" to 0.5)))
        // The level is rounded to a whole step: with a maximum of 15, a valor of 0.5 gives
        // round(7.5) = 8 steps, read back as 8 / 15.
        assertEquals(Math.round(tope * 0.5) / tope.toDouble(),
            actividad.llamar("animeapr/pantalla", "volumenActual") as Double, 1e-9)
        // A missing valor answers SIN_VALOR.
        assertEquals("error SIN_VALOR: No se paso el volumen", actividad.llamar("animeapr/pantalla", "volumen"))
    }

    @Test
    fun mantenerLaPantallaEncendida() {
        // True while the window's keep-screen-on flag is set.
        fun encendida() = actividad.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        actividad.llamar("animeapr/pantalla", "mantener", mapOf("activo" to true))
        assertTrue(encendida())
        actividad.llamar("animeapr/pantalla", "mantener", mapOf("activo" to false))
        assertFalse(encendida())
    }

    @Test
    fun sesionMediaConMetadatosYestado() {
        // activar sends a title, an artist, a duration of 60000 ms as an Int, and reproduciendo
        // true.
        assertEquals(true, activar())
        val sesion = sesion()!!
        val sombra = Shadow.extract<SombraSesion>(sesion)
        assertTrue(sesion.isActive)
        assertEquals("Capitulo 1", sombra.metadatos!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        // The Int duration is stored in the metadata as a long.
        assertEquals(60000L, sombra.metadatos!!.getLong(MediaMetadata.METADATA_KEY_DURATION))
        assertEquals(PlaybackState.STATE_PLAYING, sombra.estado!!.state)

        // reproduciendo false maps to STATE_PAUSED, and the position in milliseconds is kept.
        actividad.llamar("animeapr/media", "actualizar", mapOf("reproduciendo" to false, "posicion" to 5000, "duracion" to 60000))
        assertEquals(PlaybackState.STATE_PAUSED, sombra.estado!!.state)
        assertEquals(5000L, sombra.estado!!.position)

        actividad.llamar("animeapr/media", "desactivar")
        assertFalse(sesion.isActive)
        // After desactivar the session is inactive and the field is cleared.
        assertNull(sesion())
    }

    @Test
    fun losBotonesMultimediaLleganAdart() {
        val botones = ArrayList<String>()
        // This handler sits on Dart's end of the channel, so every call the app makes toward Dart
        // is recorded here as "method arguments".
        MethodChannel(actividad.flutterEngine!!.dartExecutor.dartMessenger, "animeapr/media")
            .setMethodCallHandler { llamada, _ -> botones.add(llamada.method + " " + llamada.arguments) }
        activar()
        // The system delivers a button to the session through its callback binder.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(sesion())
        // Each callback is invoked with a caller package, and with pid and uid 0.
        for (boton in listOf("onPlay", "onPause", "onNext", "onPrevious")) {
            stub.javaClass.getMethod(boton, String::class.java, Int::class.java, Int::class.java).invoke(stub, "auriculares", 0, 0)
        }
        // The session hands its callbacks to the main looper, so they run only once it idles.
        shadowOf(Looper.getMainLooper()).idle()
        // Each button reaches Dart as the method "boton", with an argument naming it: play, pause,
        // siguiente or anterior.
        assertEquals(listOf("boton play", "boton pause", "boton siguiente", "boton anterior"), botones)
    }

    @Test
    fun cerrarLaActividadSueltaLaSesion() {
        activar()
        val sesion = sesion()!!
        // Destroying the activity deactivates the session and clears sesionMedia.
        controlador.destroy()
        assertFalse(sesion.isActive)
        assertNull(sesion())
    }
}
