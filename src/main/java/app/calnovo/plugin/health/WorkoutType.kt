package app.calnovo.plugin.health

import androidx.health.connect.client.records.ExerciseSessionRecord

/** Health Connect's exercise type for its name, such as "running". */
object WorkoutType {
  fun fromString(tipo: String?) = ExerciseSessionRecord.EXERCISE_TYPE_STRING_TO_INT_MAP[tipo]
}
