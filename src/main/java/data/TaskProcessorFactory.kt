package data

import java.io.File

/** Makes what uploads one image, copied into the cache, as a new try-on task; the copy is then deleted. */
class TaskProcessorFactory(private val apiService: ApiService) {

    fun create(image: File): () -> TryOnTask = {
        try {
            apiService.createTask(image)
        } finally {
            image.delete()
        }
    }
}
