// Stand-in sample adapter's config annotation type, as an adapter ships it.
package com.fyber.mediation.configs;

import com.fyber.mediation.annotations.ConfigKey;

@ConfigKey(name = "AdNet")
public @interface AdNet {

    @ConfigKey(name = "appId")
    String appId() default "";

    @ConfigKey(name = "zones")
    String[] zones() default {};

    @ConfigKey(name = "ratio")
    float ratio() default 1f;

    @ConfigKey(name = "timeout")
    int timeout() default 0;

    @ConfigKey(name = "video")
    Video video() default @Video;

    @ConfigKey(name = "Video")
    @interface Video {

        @ConfigKey(name = "zone")
        String zone() default "";
    }
}
