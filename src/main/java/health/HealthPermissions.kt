/* The Health Connect permission names of a record type's token. */
package health

fun readPermission(token: String) = "android.permission.health.READ_$token"

fun writePermission(token: String) = "android.permission.health.WRITE_$token"
