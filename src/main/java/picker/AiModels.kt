package picker

// The photo picker keeps these; nothing calls a member of them yet.

class SuperResolutionAi

class MaskGenerationRepository

class RuntimeMaskAi
