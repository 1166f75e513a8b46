package picker

/** Kept by the photo picker; nothing calls a member of it yet. */
class SuperResolutionAi

/** Kept by the photo picker; nothing calls a member of it yet. */
class MaskGenerationRepository

/** Kept by the photo picker; nothing calls a member of it yet. */
class RuntimeMaskAi
