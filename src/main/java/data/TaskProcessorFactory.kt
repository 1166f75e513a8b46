package data

import java.io.File

/** Uploads one picked image as a new try-on task. */
fun interface TaskProcessor {
    fun run(): TryOnTask
}

/** Makes the processor for an image copied into the cache; the copy is deleted once uploaded. */
class TaskProcessorFactory(private val apiService: ApiService) {

    fun create(image: File) = TaskProcessor {
        try {
            apiService.createTask(image)
        } finally {
            image.delete()
        }
    }
}
