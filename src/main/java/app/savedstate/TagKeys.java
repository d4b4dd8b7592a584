package app.savedstate;

/**
 * View tag id under which the {@link SavedStateOwner} is stored.
 */
public abstract class TagKeys {
    public static final int tagKey;

    static {
        // This id must stay the same for everything that sets or reads the owner tag.
        tagKey = 2131362480;
    }
}
