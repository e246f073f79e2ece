package com.garnolix.androidsdk.tasks.network;

class RouterDetailsErrorHandler implements f.a.a.t_2.a_2 {
    final RouterDetailsTask task;

    RouterDetailsErrorHandler(RouterDetailsTask task) {
        this.task = task;
    }

    /**
     * A failed command is left out of the results, but the chain still continues.
     */
    @Override
    public void a(f.a.a.y error) {
        task.sendNextCommand();
    }
}
