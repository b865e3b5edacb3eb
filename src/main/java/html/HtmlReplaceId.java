/*
 * Defines shared string constants in three kinds: markers written as <$name$>, one ready HTML star
 * fragment (nested star-off and star-on spans) plus the bare word none, and plain snake_case text
 * keys. The class has no methods or state, and every member is a public static final String, so
 * callers can refer to the constant instead of repeating the literal. Each marker opens with <$
 * and closes with $>, and no marker name contains a dollar sign. So no marker can occur inside
 * another, and replacing one marker in a text never disturbs a different one.
 */
package html;

public class HtmlReplaceId {

    /******************** summary&key-points ********************/

    /* main/html */
    public final static String HTML_TITLE                               = "<$html-title$>";

    /**
     * Degree markers come in numbered pairs, 1 and 2, for each measure, both here and in the hair
     * section. The two members of a pair differ only in the final digit, so each one has to be
     * replaced on its own.
     */
    public final static String TROUBLE_PROGRESS_DEGREE1                 = "<$trouble-progress-degree1$>";
    public final static String TROUBLE_PROGRESS_DEGREE2                 = "<$trouble-progress-degree2$>";

    public final static String USEBUM_PROGRESS_DEGREE1                  = "<$usebum-progress-degree1$>";
    public final static String USEBUM_PROGRESS_DEGREE2                  = "<$usebum-progress-degree2$>";

    public final static String TSEBUM_PROGRESS_DEGREE1                  = "<$tsebum-progress-degree1$>";
    public final static String TSEBUM_PROGRESS_DEGREE2                  = "<$tsebum-progress-degree2$>";

    /**
     * These carry a main- prefix, so they are separate markers from the USEBUM_ and TSEBUM_ bar
     * markers a few lines below. For example, <$main-usebum-bar-progress-avg-value$> never matches
     * <$usebum-bar-progress-avg-value$>, because the text right after <$ differs.
     */
    public final static String MAIN_TSEBUM_BAR_PROGRESS_AVG_VALUE       = "<$main-tsebum-bar-progress-avg-value$>";
    public final static String MAIN_TSEBUM_BAR_PROGRESS_DIAG_VALUE      = "<$main-tsebum-bar-progress-diag-value$>";
    public final static String MAIN_USEBUM_BAR_PROGRESS_AVG_VALUE       = "<$main-usebum-bar-progress-avg-value$>";
    public final static String MAIN_USEBUM_BAR_PROGRESS_DIAG_VALUE      = "<$main-usebum-bar-progress-diag-value$>";

    public final static String USEBUM_BAR_PROGRESS_AVG_VALUE            = "<$usebum-bar-progress-avg-value$>";
    public final static String USEBUM_BAR_PROGRESS_DIAG_VALUE           = "<$usebum-bar-progress-diag-value$>";

    public final static String TSEBUM_BAR_PROGRESS_AVG_VALUE            = "<$tsebum-bar-progress-avg-value$>";
    public final static String TSEBUM_BAR_PROGRESS_DIAG_VALUE           = "<$tsebum-bar-progress-diag-value$>";

    public final static String SENSITIVITY_PROGRESS_DEGREE1             = "<$sensitivity-progress-degree1$>";
    public final static String SENSITIVITY_PROGRESS_DEGREE2             = "<$sensitivity-progress-degree2$>";

    public final static String SKIN_SOLUTIONIST                         = "<$skin-solutionist$>";

    /* summary */
    public final static String TROUBLE_CIRCLE_LABEL                     = "<$trouble-circle-label$>";
    public final static String TROUBLE_LABEL                            = "<$trouble-label$>";
    public final static String TROUBLE_RESULT_LABEL                     = "<$trouble-result-label$>";
    public final static String SENSITIVITY_CIRCLE_LABEL                 = "<$sensitivity-circle-label$>";
    public final static String ELASTICITY_RESULT_LABEL                  = "<$elasticity-result-label$>";
    public final static String TROUBLE_DESC                             = "<$trouble-desc$>";
    public final static String SEBUM_CIRCLE_LABEL                       = "<$sebum-circle-label$>";
    public final static String UZONE_LABEL                              = "<$uzone-label$>";
    public final static String UZONE_RESULT_VALUE                       = "<$uzone-result-value$>";
    public final static String TZONE_LABEL                              = "<$tzone-label$>";
    public final static String TZONE_RESULT_VALUE                       = "<$tzone-result-value$>";
    public final static String SKIN_TYPE_LABEL                          = "<$skin-type-label$>";
    public final static String SKIN_TYPE_RESULT_LABEL                   = "<$skin-type-result-label$>";
    public final static String SEBUM_DESC                               = "<$sebum-desc$>";
    public final static String SENSITIVITY_LABEL                        = "<$sensitivity-label$>";
    public final static String SENSITIVITY_RESULT_LABEL                 = "<$sensitivity-result-label$>";
    public final static String SENSITIVITY_DESC                         = "<$sensitivity-desc$>";

    /**
     * Each of usebum and tsebum has its own direction and value markers for avg and diag. The
     * unprefixed AVG_PROGRESS_DIRECTION and DIAG_PROGRESS_DIRECTION further down are separate
     * markers and are not shared with these.
     */
    public final static String USEBUM_AVG_PROGRESS_DIRECTION            = "<$usebum-avg-progress-direction$>";
    public final static String USEBUM_AVG_PROGRESS_VALUE                = "<$usebum-avg-progress-value$>";
    public final static String USEBUM_DIAG_PROGRESS_DIRECTION           = "<$usebum-diag-progress-direction$>";
    public final static String USEBUM_DIAG_PROGRESS_VALUE               = "<$usebum-diag-progress-value$>";

    public final static String TSEBUM_AVG_PROGRESS_DIRECTION            = "<$tsebum-avg-progress-direction$>";
    public final static String TSEBUM_AVG_PROGRESS_VALUE                = "<$tsebum-avg-progress-value$>";
    public final static String TSEBUM_DIAG_PROGRESS_DIRECTION           = "<$tsebum-diag-progress-direction$>";
    public final static String TSEBUM_DIAG_PROGRESS_VALUE               = "<$tsebum-diag-progress-value$>";

    /******************** hair.html ********************/

    /* diag-rating diag-rating big */
    public static final String STAR_TAG = "<span class=\"star-off\"><span class=\"star-on\" ></span></span>";

    public final static String HAIR_LOSS_PROGRESS_DEGREE1       = "<$hair-loss-progress-degree1$>";
    public final static String HAIR_LOSS_PROGRESS_DEGREE2       = "<$hair-loss-progress-degree2$>";
    public final static String DENSITY_PROGRESS_DEGREE1         = "<$density-progress-degree1$>";
    public final static String DENSITY_PROGRESS_DEGREE2         = "<$density-progress-degree2$>";
    public final static String HAIR_LOSS_PROGRESS_VALUE         = "<$hair-loss-progress-value$>";

    /**
     * Here the constant names drop the trailing -value, but the values keep it: for example,
     * HAIR_LOSS_BAR_PROGRESS_AVG holds <$hair-loss-bar-progress-avg-value$>. The same holds for
     * the other three bar markers in this block, so search text by the value, not the name.
     */
    public final static String HAIR_LOSS_BAR_PROGRESS_AVG       = "<$hair-loss-bar-progress-avg-value$>";
    public final static String HAIR_LOSS_BAR_PROGRESS_DIAG      = "<$hair-loss-bar-progress-diag-value$>";
    public final static String DENSITY_BAR_PROGRESS_AVG         = "<$density-bar-progress-avg-value$>";
    public final static String DENSITY_BAR_PROGRESS_DIAG        = "<$density-bar-progress-diag-value$>";

    /**
     * Both style markers end in -style. They are distinct from BAR_PROGRESS, whose value
     * <$bar-progress$> cannot match inside <$bar-progress-style$>, because its closing $> follows
     * bar-progress directly where the style marker continues with -style.
     */
    public final static String DIAG_RATING_STYLE                = "<$diag-rating-style$>";
    public final static String BAR_PROGRESS_STYLE               = "<$bar-progress-style$>";


    public final static String HAIR_LOSS_TYPE_IMAGE             = "<$hair-loss-type-image$>";
    public final static String HAIR_SOLUTIONIST                 = "<$hair-solutionist$>";

    /* summary */
    public final static String SUMMARY_TITLE                    = "<$summary-title$>";

    public final static String PROFILE_IMAGE                    = "<$profile-image$>";
    public final static String NAME_LABEL                       = "<$name-label$>";
    public final static String AGE_LABEL                        = "<$age-label$>";
    public final static String GENDER_LABEL                     = "<$gender-label$>";
    public final static String DATE_LABEL                       = "<$date-label$>";

    public final static String CUSTOMER_NAME                    = "<$customer-name$>";
    public final static String CUSTOMER_AGE                     = "<$customer-age$>";
    public final static String CUSTOMER_GENDER                  = "<$customer-gender$>";
    /**
     * DIAG_DATE holds <$diagnosis-date$>, written out in full, unlike the diag- prefix the
     * constant name and the other diag markers use.
     */
    public final static String DIAG_DATE                        = "<$diagnosis-date$>";

    public final static String HAIR_LOSS_CIRCLE_LABEL             = "<$hair-loss-circle-label$>";
    public final static String HAIR_LOSS_LABEL                  = "<$hair-loss-label$>";
    public final static String HAIR_LOSS_TYPE                   = "<$hair-loss-type$>";
    public final static String HAIR_LOSS_DESC                   = "<$hair-loss-desc$>";

    /**
     * The name and value differ here too: the value says pointing, not point. Likewise,
     * GRAPH_LEGEND_CARENEEDED below holds care-needed with a hyphen. What appears in text is the
     * value, not the name.
     */
    public final static String HAIR_LOSS_POINT_LABEL            = "<$hair-loss-pointing-label$>";

    public final static String DENSITY_EXT_VALUE                = "<$density-ext-value$>";
    public final static String DENSITY_LABEL                    = "<$density-label$>";
    public final static String DENSITY_DESC                    = "<$density-desc$>";
    public final static String DENSITY_UNIT                     = "<$density-unit$>";

    /**
     * These two direction markers have no measure prefix, while their value partners carry a
     * density- prefix. The usebum and tsebum directions above use their own prefixed markers, so
     * replacing these leaves those untouched.
     */
    public final static String AVG_PROGRESS_DIRECTION           = "<$avg-progress-direction$>";
    public final static String DENSITY_AVG_PROGRESS_VALUE       = "<$density-avg-progress-value$>";
    public final static String DIAG_PROGRESS_DIRECTION          = "<$diag-progress-direction$>";
    public final static String DENSITY_DIAG_PROGRESS_VALUE      = "<$density-diag-progress-value$>";

    public final static String GRAPH_LEGEND_GOOD                = "<$graph-legend-good$>";
    public final static String GRAPH_LEGEND_CARENEEDED          = "<$graph-legend-care-needed$>";
    public final static String GRAPH_LEGEND_INTENSIVE           = "<$graph-legend-intensive$>";
    public final static String GRAPH_IMG                        = "<$graph-img$>";

    /* hair-make-up-mask */
    public final static String DIAG_TITLE                       = "<$diag-title$>";
    public final static String PAGE_NUMBER                      = "<$page-number$>";

    public final static String DIAG_IMAGES                      = "<$diag-images$>";

    public final static String DIAG_RESULT_LABEL                = "<$diag-result-label$>";
    public final static String BAR_PROGRESS                     = "<$bar-progress$>";

    /**
     * DIAG_RATING_IDS holds the singular <$diag-rating-id$>, so a search for a plural form finds
     * nothing.
     */
    public final static String DIAG_RATING_IDS                  = "<$diag-rating-id$>";
    public final static String RATING_TITLE                     = "<$rating-title$>";
    public final static String DIAG_RATING_LEVEL_LABEL          = "<$diag-rating-level-label$>";
    public final static String DIAG_RATING_DESC                 = "<$diag-rating-desc$>";
    public final static String DIAG_EXT_VALUE                   = "<$diag-ext-value$>";
    public final static String IMAGE_LIST                       = "<$image-list$>";





    /**
     * NONE has no <$ $> wrapper, so it is not a marker, and no replacement of a marker can match
     * or change it.
     */
    public final static String NONE                             = "none";


    /******************** Text ********************/
    /* summary */
    public final static String HAIR_LOSS_CLASS_TEXT             = "hair_loss_class";
    public final static String TAKEN_IMAGE_TEXT                 = "taken_image_text";
    public final static String DIAG_IMAGE_TEXT                  = "diagnosis_image_text";

    public final static String FRONT_IMAGE_TEXT                 = "front_image_text";
    public final static String TEMPORAL_IMAGE_TEXT              = "temporal_image_text";
    public final static String FRONT_DIAG_IMAGE_TEXT            = "front_diag_image_text";
    public final static String TEMPORAL_DIAG_IMAGE_TEXT         = "temporal_diag_image_text";

    public final static String COMPARE_IMAGE_TEXT               = "compare_image_text";
    /**
     * The two diag bar labels differ only by the trailing _1 or _2, so each must be used by its
     * exact value.
     */
    public final static String BAR_PROGRESS_AVG_LABEL           = "bar_progress_avg_label";
    public final static String BAR_PROGRESS_DIAG_LABEL_1        = "bar_progress_diag_label_1";
    public final static String BAR_PROGRESS_DIAG_LABEL_2        = "bar_progress_diag_label_2";

    /* diagnosisDetail */
    public final static String HYDRATION_ONLY_DESC              = "hydration_only_desc";
    public final static String TROUBLE_ONLY_DESC                = "trouble_only_desc";
    public final static String ELASTICITY_ONLY_DESC             = "elasticity_only_desc";

    /* rating */
    public final static String TROUBLE_TEXT                     = "trouble_text";
    public final static String SENSITIVITY_TEXT                 = "sensitivity_text";
    public final static String SEBUM_TEXT                       = "sebum_text";
    public final static String UZONE_TEXT                       = "uzone_text";
    public final static String TZONE_TEXT                       = "tzone_text";
}
