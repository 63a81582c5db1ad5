package com.torrator.qingyan.community;

class CommunityFragment$8$1 implements Runnable {
    final CommunityFragment$8 touchListener;

    public CommunityFragment$8$1(CommunityFragment$8 touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        CommunityFragment$8.setLongClick(this.touchListener, true);
        if (CommunityFragment$8.isLongClick(this.touchListener)) {
            this.touchListener.fragment.initVoiceRecord();
        }
    }
}
