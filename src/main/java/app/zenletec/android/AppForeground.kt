package app.zenletec.android

object AppForeground {
    @Volatile
    var isForeground: Boolean = false
}
