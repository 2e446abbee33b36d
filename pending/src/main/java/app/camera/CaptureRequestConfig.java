/*
 * Holds a set of camera capture request options and provides a builder that collects them in a
 * mutable store. The builder can start empty or be seeded from an existing OptionConfig; in that
 * case every option whose name starts with the capture request prefix is copied along with its
 * priority. Callers add options with setCaptureRequestOption, then call build, which wraps
 * OptionStore.copyOf of the builder's store in a new CaptureRequestConfig.
 */
package app.camera;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

import camera.ConfigHolder;
import camera.MutableOptionConfig;
import camera.MutableOptionStore;
import camera.OptionConfig;
import camera.OptionStore;
import camera2.Camera2Options;
import cameraapi.ConfigBuilder;

/**
 * A set of camera capture request options.
 *
 * <p>It is built with {@link CaptureRequestConfigBuilder}.
 */
public class CaptureRequestConfig implements ConfigHolder {

    private final OptionConfig config;

    public CaptureRequestConfig(@NonNull OptionConfig config) {
        this.config = config;
    }

    @Override
    @NonNull
    public OptionConfig getConfig() {
        return config;
    }

    /**
     * Its mutable store is exposed through getMutableConfig, so options inserted there and options
     * set through setCaptureRequestOption end up in the same store.
     */
    public static final class CaptureRequestConfigBuilder implements ConfigBuilder<CaptureRequestConfig> {
        private final MutableOptionStore mMutableOptions = MutableOptionStore.create();

        @Override
        @NonNull
        public MutableOptionConfig getMutableConfig() {
            return mMutableOptions;
        }

        @NonNull
        public CaptureRequestConfig build() {
            // Wraps the result of OptionStore.copyOf rather than the mutable store itself, and the
            // builder can still be used after build is called.
            return new CaptureRequestConfig(OptionStore.copyOf(mMutableOptions));
        }

        /**
         * Creates a {@link CaptureRequestConfigBuilder} from the given config.
         *
         * @param config the config to use for creating the builder.
         */
        @NonNull
        public static CaptureRequestConfigBuilder from(@NonNull OptionConfig config) {
            final CaptureRequestConfigBuilder captureRequestConfigBuilder =
                    new CaptureRequestConfigBuilder();

            // Copies every capture request option of the given config
            config.findOptions(
                    "camera2.captureRequest.option.",
                    optionConfig ->
                            copyOption(captureRequestConfigBuilder, config, optionConfig));

            return captureRequestConfigBuilder;
        }

        private static boolean copyOption(
                @NonNull CaptureRequestConfigBuilder camera2ConfigBuilder,
                @NonNull OptionConfig config,
                @NonNull OptionConfig.Option optionConfig) {
            // insertOption is given the priority the option had in the source config, whereas
            // setCaptureRequestOption calls putOption without any priority.
            camera2ConfigBuilder.getMutableConfig().insertOption(optionConfig, config.getOptionPriority(optionConfig),
                    config.getOptionValue(optionConfig));
            // copyOption returns true for every option it receives.
            return true;
        }

        /**
         * Sets a CaptureRequest option for the configuration of the camera.
         */
        @NonNull
        public <ValueT> CaptureRequestConfigBuilder setCaptureRequestOption(
                @NonNull CaptureRequest.Key<ValueT> key, @NonNull ValueT value) {
            // The CaptureRequest key is turned into an option through Camera2Options, so a value
            // set here can be found under the same prefix that from() searches.
            OptionConfig.Option captureRequestOption = Camera2Options.captureRequestOption(key);
            mMutableOptions.putOption(captureRequestOption, value);

            return this;
        }
    }
}
