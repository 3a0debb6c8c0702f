package software.amazon.codeguruprofilerjavaagent.profile

object ProfileIonKeys {
    /** The names under which the profiling service client's errors are counted in a profile. */
    enum class SDK_ERROR_TYPE(val ionKey: String) {
        CONFIGURE_AGENT_ERRORS("configureAgentErrors"),
        CONFIGURE_AGENT_RNFE_AUTO_CREATE_ENABLED_ERRORS("configureAgentRnfeAutoCreateEnabledErrors"),
        POST_AGENT_PROFILE_ERRORS("postAgentProfileErrors"),
        POST_AGENT_PROFILE_RNFE_AUTO_CREATE_ENABLED_ERRORS("postAgentProfileRnfeAutoCreateEnabledErrors"),
        CREATE_PROFILING_GROUP_ERRORS("createProfilingGroupErrors")
    }
}
