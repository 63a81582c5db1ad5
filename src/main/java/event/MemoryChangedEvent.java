package event;

/**
 * Posted (EventBus) when the stored memories changed, e.g. after memory/SearchActivity deleted or
 * edited one; MemoryManagerActivity reloads its list when it receives it.
 */
public class MemoryChangedEvent {
}
