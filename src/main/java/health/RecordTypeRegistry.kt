/* The Health Connect record types of a workout, each with its permission token. */
package health

object RecordTypeRegistry {
    val types: Map<String, String> = linkedMapOf(
        "ActiveCaloriesBurned" to "ACTIVE_CALORIES_BURNED",
        "Distance" to "DISTANCE",
        "ExerciseSession" to "EXERCISE",
        "HeartRate" to "HEART_RATE",
        "Speed" to "SPEED",
        "Steps" to "STEPS",
    )
}
