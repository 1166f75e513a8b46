package data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The user's try-on tasks as last known, kept in the database. */
class GenerationTaskRepository(private val wardrobeRepository: WardrobeRepository) {

    private val mutableTasks = MutableStateFlow(wardrobeRepository.tasks())
    val tasks: StateFlow<List<TryOnTask>> = mutableTasks

    fun save(task: TryOnTask) {
        wardrobeRepository.saveTask(task)
        mutableTasks.value = wardrobeRepository.tasks()
    }
}
