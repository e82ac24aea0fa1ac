package my.km.apr.animeapr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * El servicio de descargas en segundo plano: mientras Dart descarga, la app sigue en primer plano
 * con una notificacion fija que muestra el titulo, el texto y la barra de progreso.
 */
class ServicioDescargas : Service() {

    private var titulo = "Descargando"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Desde Android 8 cada notificacion va en un canal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CANAL, "Descargas", NotificationManager.IMPORTANCE_LOW))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        titulo = intent?.getStringExtra("titulo") ?: titulo
        activo = this
        startForeground(NOTIFICACION, notificacion(0,
            intent?.getIntExtra("total", 0) ?: 0, intent?.getStringExtra("texto") ?: ""))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        activo = null
        super.onDestroy()
    }

    // Sin total (0) la barra es indeterminada.
    private fun notificacion(hechos: Int, total: Int, texto: String): Notification {
        val constructor =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CANAL) else Notification.Builder(this)
        return constructor
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setProgress(total, hechos, total <= 0)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CANAL = "descargas"
        private const val NOTIFICACION = 1

        // El servicio en marcha, para que progreso actualice su notificacion.
        private var activo: ServicioDescargas? = null

        fun iniciar(contexto: Context, titulo: String, texto: String, total: Int) {
            val intento = Intent(contexto, ServicioDescargas::class.java)
                .putExtra("titulo", titulo).putExtra("texto", texto).putExtra("total", total)
            // Desde Android 8 un servicio en segundo plano tiene que arrancar en primer plano.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) contexto.startForegroundService(intento)
            else contexto.startService(intento)
        }

        // Sin servicio en marcha no hace nada.
        fun progreso(hechos: Int, total: Int, texto: String) {
            val servicio = activo ?: return
            val gestor = servicio.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            gestor.notify(NOTIFICACION, servicio.notificacion(hechos, total, texto))
        }

        // Al parar el servicio su notificacion de primer plano desaparece.
        fun parar(contexto: Context) {
            contexto.stopService(Intent(contexto, ServicioDescargas::class.java))
        }
    }
}
