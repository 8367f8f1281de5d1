document.documentElement.classList.add('demo-client-app');
