/*
 * Builds H5 page addresses by appending a fixed relative path to AppConfig's baseUrl, read on
 * every call so a changed base affects the next result. The paths carry no leading slash, so
 * baseUrl must end with "/" for them to join as separate segments. getChatPageUrl picks between
 * two of these pages by the model name stored in AppConfig.
 */
package app.util3;

/**
 * Holds only static members and, being abstract, is not instantiated directly.
 */
public abstract class WebUrls {



    /**
     * None of the methods below read or write these four fields; they are accessed directly as
     * public statics.
     */
    public static String rewardAssistantName;
    public static String rewardAssistantAvatar;
    public static String rewardAssistantId;
    public static boolean debugEnvironment;


    public static String glmsUrl(){
        return AppConfig.getInstance().baseUrl + "glms";
    }


    public static String aiTeacherUrl(){
        return AppConfig.getInstance().baseUrl + "aiTeacher";
    }


    public static String incorrectUploadUrl(){
        return AppConfig.getInstance().baseUrl + "incorrectUpload";
    }

    public static String welfareCenterUrl(){
        return AppConfig.getInstance().baseUrl + "activities/walfareCenter";
    }

    public static String detailUrl(){
        return AppConfig.getInstance().baseUrl + "detail";
    }

    public static String feedbackUrl(){
        return AppConfig.getInstance().baseUrl + "feedback";
    }

    public static String festivitiesScheduleUrl(){
        // Carries a fixed "lang=zh" query parameter.
        return AppConfig.getInstance().baseUrl + "FestivitiesSchedule?lang=zh";
    }

    public static String agentSquareUrl(){
        return AppConfig.getInstance().baseUrl + "agentsquare";
    }


    public static String licenseInformationUrl(){
        return AppConfig.getInstance().baseUrl + "licenseInformation";
    }


    public static String agentsConfigUrl(){
        return AppConfig.getInstance().baseUrl + "agents/config";
    }


    public static String myAgentsUrl(){
        return AppConfig.getInstance().baseUrl + "agents/mine";
    }


    public static String glmsPlaygroundUrl(){
        return AppConfig.getInstance().baseUrl + "glmsPlayground";
    }


    /**
     * The H5 chat page: "detail" for the GLM-3 model, else the all-tools chat "gdetail/alltools"
     * (the same choice the chat page makes when it reloads for a model switch).
     */
    public static String getChatPageUrl(){
        String model = AppConfig.getInstance().getModelName(AppContext.getInstance().getContext());
        // TextUtils.equals accepts null, so a missing model name falls to the all-tools page, and
        // only an exact, case-sensitive "GLM-3" selects detailUrl.
        return android.text.TextUtils.equals("GLM-3", model) ? detailUrl() : gdetailUrl() + "/alltools";
    }

    public static String gdetailUrl(){
        return AppConfig.getInstance().baseUrl + "gdetail";
    }


    public static String payOrderUrl(){
        return AppConfig.getInstance().baseUrl + "pay/order";
    }

    public static String payQuestionUrl(){
        return AppConfig.getInstance().baseUrl + "pay/question";
    }


    public static String personalAgreementsUrl(){
        return AppConfig.getInstance().baseUrl + "agreements/newPersonalList";
    }

    public static String thirdPartySdkListUrl(){
        return AppConfig.getInstance().baseUrl + "thirdPartySDKList";
    }

    public static String videoDetailUrl(){
        // Returns a format template, not a finished address: callers fill %s with a string and %d
        // with an integer, e.g. String.format with "abc" and 2 ends in "video/detail/abc?type=2".
        return AppConfig.getInstance().baseUrl + "video/detail/%s?type=%d";

    }

    public static String videoUrl(){
        return AppConfig.getInstance().baseUrl + "video";

    }

    public static String reportUrl(){
        return AppConfig.getInstance().baseUrl + "report";

    }

    public static String payScoreUrl(){
        return AppConfig.getInstance().baseUrl + "pay/score";
    }

    public static String payPolicyScoreUrl(){
        return AppConfig.getInstance().baseUrl + "pay/policy/score";
    }

    public static String studyBuddyUrl(){
        return AppConfig.getInstance().baseUrl + "studyBuddy";
    }

    public static String memoryIntroductionUrl(){
        return AppConfig.getInstance().baseUrl + "memoryIntroduction";
    }

    public static String payPlansUrl(){
        return AppConfig.getInstance().baseUrl + "pay/plans";
    }


}
