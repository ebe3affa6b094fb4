package com.zalvovan.signinwithapple;

public final class R {

    public static final class styleable {
        public static final int[] ActionBar = {2130968642, 2130968650, 2130968651, 2130968792, 2130968793, 2130968794,
                2130968795, 2130968796, 2130968797, 2130968823, 2130968840, 2130968841, 2130968862, 2130968934,
                2130968940, 2130968946, 2130968947, 2130968950, 2130968963, 2130968979, 2130969033, 2130969069,
                2130969130, 2130969151, 2130969152, 2130969242, 2130969245, 2130969335, 2130969345};
        public static final int[] ActionBarLayout = {16842931};
        public static final int[] ActionMenuItemView = {16843071};
        public static final int[] ActionMenuView = new int[0];
        public static final int[] ActionMode = {2130968642, 2130968650, 2130968748, 2130968934, 2130969245, 2130969345};
        public static final int[] ActivityChooserView = {2130968886, 2130968964};
        public static final int[] AdsAttrs = {16842994, 2130968693, 2130968694, 2130969022, 2130969023, 2130969066, 2130969207,
                2130969209};
        public static final int[] AnimatedStateListDrawableCompat = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        public static final int[] AnimatedStateListDrawableItem = {16842960, 16843161};
        public static final int[] AnimatedStateListDrawableTransition = {16843161, 16843849, 16843850, 16843851};
        public static final int[] AppBarLayout = {16843033, 2130969222, 2130969333, 2130969334};
        public static final int[] AppBarLayoutStates = {16843074, 2130969330, 2130969331, 2130969332};
        public static final int[] ArcMotion = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        public static final int[] AvLoadingIndicatorView = {16842804, 2130968632, 2130968633, 2130968634, 2130968635, 2130968636, 2130968845,
                2130968846, 2130968847, 2130968848, 2130968850, 2130968851, 2130968852, 2130968853, 2130968865,
                2130968912, 2130968915, 2130968924, 2130969001, 2130969016, 2130969288, 2130969316};
        public static final int[] CaptionContainer = {16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580,
                2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588,
                2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597,
                2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605,
                2130968606, 2130968607, 2130968608, 2130968612, 2130968617, 2130968618, 2130968619, 2130968620,
                2130968631, 2130968670, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968696,
                2130968697, 2130968712, 2130968719, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758,
                2130968759, 2130968760, 2130968767, 2130968768, 2130968775, 2130968804, 2130968831, 2130968836,
                2130968837, 2130968842, 2130968844, 2130968855, 2130968856, 2130968858, 2130968859, 2130968861,
                2130968946, 2130968962, 2130969018, 2130969019, 2130969020, 2130969021, 2130969024, 2130969025,
                2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969114,
                2130969115, 2130969116, 2130969129, 2130969131, 2130969156, 2130969159, 2130969160, 2130969161,
                2130969187, 2130969190, 2130969192, 2130969193, 2130969219, 2130969220, 2130969258, 2130969299,
                2130969301, 2130969302, 2130969303, 2130969305, 2130969306, 2130969307, 2130969308, 2130969311,
                2130969312, 2130969347, 2130969348, 2130969349, 2130969350, 2130969369, 2130969372, 2130969373,
                2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381};
        public static final int[] BackgroundStyle = {16843534, 2130969192};
        public static final int[] ButtonBarLayout = {2130968624};
        public static final int[] Capability = {2130969155, 2130969200};
        public static final int[] CheckBoxPreference = {16843247, 16843248, 16843249, 2130968839, 2130969251, 2130969252};
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968625, 2130968997};
        public static final int[] CompoundButton = {16843015, 2130968691, 2130968698, 2130968699};
        public static final int[] CoordinatorLayout = {2130968996, 2130969235};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130969004, 2130969005, 2130969006, 2130969009, 2130969010, 2130969011};
        public static final int[] DialogPreference = {16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130968832,
                2130968833, 2130968834, 2130968838, 2130969071, 2130969132};
        public static final int[] DrawerArrowToggle = {2130968629, 2130968630, 2130968657, 2130968753, 2130968849, 2130968928,
                2130969218, 2130969320};
        public static final int[] EditTextPreference = {2130969365};
        public static final int[] FontFamily = {2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921,
                2130968922};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968914, 2130968923,
                2130968924, 2130968925, 2130969361};
        public static final int[] Fragment = {16842755, 16842960, 16842961};
        public static final int[] FragmentContainerView = {16842755, 16842961};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int[] LinearLayoutCompat = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968841, 2130968843,
                2130969062, 2130969203};
        public static final int[] LinearLayoutCompat_Layout = {16842931, 16842996, 16842997, 16843137};
        public static final int[] ListPopupWindow = {16843436, 16843437};
        public static final int[] ListPreference = {16842930, 16843256, 2130968877, 2130968878, 2130969365};
        public static final int[] LoadingImageView = {2130968740, 2130968960, 2130968961};
        public static final int[] MenuGroup = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        public static final int[] MenuItem = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
                16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968626,
                2130968791, 2130968957, 2130968958, 2130969102, 2130969202, 2130969352};
        public static final int[] MenuView = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969145,
                2130969240};
        public static final int[] MultiSelectListPreference = {16842930, 16843256, 2130968877, 2130968878};
        public static final int[] PopupWindow = {16843126, 16843465, 2130969105};
        public static final int[] PopupWindowBackgroundState = {2130969229};
        public static final int[] Preference = {16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240, 16843241,
                16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129, 2130968621, 2130968623,
                2130968829, 2130968830, 2130968866, 2130968867, 2130968927, 2130968950, 2130968955, 2130968970,
                2130968995, 2130969002, 2130969103, 2130969122, 2130969191, 2130969201, 2130969211, 2130969250,
                2130969335, 2130969371};
        public static final int[] PreferenceFragment = {16842994, 16843049, 16843050, 2130968622};
        public static final int[] PreferenceFragmentCompat = {16842994, 16843049, 16843050, 2130968622};
        public static final int[] PreferenceGroup = {16843239, 2130968965, 2130969104};
        public static final int[] PreferenceImageView = {16843039, 16843040, 2130969058, 2130969061};
        public static final int[] PreferenceTheme = {2130968708, 2130968835, 2130968857, 2130968860, 2130969133, 2130969134,
                2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969189,
                2130969256, 2130969257};
        public static final int[] RecycleListView = {2130969107, 2130969113};
        public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968907, 2130968908, 2130968909, 2130968910,
                2130968911, 2130969003, 2130969165, 2130969217, 2130969223};
        public static final int[] RoundedImageView = {2130969157};
        public static final int[] SearchView = {16842970, 16843039, 16843296, 16843364, 2130968741, 2130968790, 2130968828,
                2130968930, 2130968959, 2130969002, 2130969153, 2130969154, 2130969185, 2130969186, 2130969241,
                2130969249, 2130969370};
        public static final int[] SeekBarPreference = {16842994, 16843062, 2130968616, 2130969064, 2130969188, 2130969205, 2130969362};
        public static final int[] SignInButton = {2130968695, 2130968771, 2130969181};
        public static final int[] Spinner = {16842930, 16843126, 16843131, 16843362, 2130969130};
        public static final int[] StateListDrawable = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        public static final int[] StateListDrawableItem = {16843161};
        public static final int[] SwitchCompat = {16843044, 16843045, 16843074, 2130969206, 2130969221, 2130969254, 2130969255,
                2130969259, 2130969324, 2130969325, 2130969326, 2130969353, 2130969358, 2130969359};
        public static final int[] SwitchPreference = {16843247, 16843248, 16843249, 16843627, 16843628, 2130968839, 2130969251,
                2130969252, 2130969260, 2130969261};
        public static final int[] SwitchPreferenceCompat = {16843247, 16843248, 16843249, 16843627, 16843628, 2130968839, 2130969251,
                2130969252, 2130969260, 2130969261};
        public static final int[] TextAppearance = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
                16843107, 16843108, 16843692, 16844165, 2130968915, 2130968924, 2130969288, 2130969316};
        public static final int[] Toolbar = {16842927, 16843072, 2130968692, 2130968749, 2130968750, 2130968792, 2130968793,
                2130968794, 2130968795, 2130968796, 2130968797, 2130969033, 2130969034, 2130969056, 2130969063,
                2130969067, 2130969068, 2130969130, 2130969242, 2130969243, 2130969244, 2130969335, 2130969337,
                2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344};
        public static final int[] View = {16842752, 16842970, 2130969109, 2130969112, 2130969318};
        public static final int[] ViewBackgroundHelper = {16842964, 2130968652, 2130968653};
        public static final int[] ViewStubCompat = {16842960, 16842994, 16842995};

        private styleable() {
        }
    }

    private R() {
    }

    public static final class anim {
        private anim() {
        }

    }

    public static final class attr {
        private attr() {
        }

    }

    public static final class bool {
        private bool() {
        }

    }

    public static final class color {
        private color() {
        }

    }

    public static final class dimen {
        private dimen() {
        }

    }

    public static final class drawable {
        private drawable() {
        }

    }

    public static final class id {
        private id() {
        }

    }

    public static final class integer {
        private integer() {
        }

    }

    public static final class interpolator {
        private interpolator() {
        }

    }

    public static final class layout {
        private layout() {
        }

    }

    public static final class string {
        public static final int siwa_s_connection = 2131755229;
        public static final int siwa_s_error_token = 2131755234;

        private string() {
        }

    }

    public static final class style {
        private style() {
        }

    }
}
